/*
 * Shows a playlist of tracks in a RecyclerView, binds to AudioService for playback, and mirrors
 * the service's state in toolbar media controls, a seek bar and a blinking time counter. The
 * playlist comes straight from array resources, or, when those hold expandable items, from
 * Audio44480_PlaylistManager, which loads, expands and saves it and answers through local
 * broadcasts. Service connections and broadcast receivers write shared fields such as mService,
 * mPlaylist, mSeekBar and mStatusText, which the UI helpers then read. onStart binds to the
 * service and registers the service, playlist-manager and ringtone receivers, and onStop undoes
 * all of these, so those callbacks only run while the activity is started. As the mode methods are
 * written, audio and music mode are on and radio, podcast and soundboard mode are off, so the
 * music-mode branches are the ones that run.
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
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff.Mode;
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
import android.util.Log;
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

import org.velreria.app08.AudioService.State;

/**
 * Implements the click and context-menu callbacks of both list adapters, so whichever adapter is
 * installed reports row taps to itemClicked and long-presses to createContextMenu, each with the
 * row position.
 */
public class Audio44480 extends AndromoActivity
        implements View.OnClickListener
                 , AudioAdapter.CreateContextMenuListener
                 , AudioAdapter.ItemClickListener
                 , PodcastAdapter.CreateContextMenuListener
                 , PodcastAdapter.ItemClickListener
{
	private static final String    TAG = "AudioActivity";

	private static final String    ACTIVITY_TYPE = "Audio";

	// Local broadcast manager:
	private android.support.v4.content.LocalBroadcastManager	 localBroadcastManager;

	// Identify activity (for ActionBarUtils):
	int mActivityIndex = -1;

	// Permission request type; possible values = -1 (no request), 1 (ringtone), 2 (notification sound) or 3 (alarm sound):
	private int mPermissionRequestType = -1;

	// Position associated with permission request (maybe position in list or menu):
	private int mPermissionRequestPosition = -1;

	// Recycler view:
	protected RecyclerView mRecyclerView;
	
	// Layout manager for recycler view:
	protected LinearLayoutManager mLayoutManager;

	// Toolbar media controls:
    private ImageButton            mPlayButton;
    /**
     * Looked up lazily and re-found if null in updatePlayPauseMediaButtons, so the buttons still
     * work if the control strip is inflated after the first lookup.
     */
    private ImageButton            mPauseButton;
	/**
	 * Holds the last text given to setStatusText even when no title view exists, so it can be
	 * saved in the instance state and compared against the no_track string by the receivers and by
	 * attachSeekBar.
	 */
	private String                 mStatusText;
	/**
	 * mTimeCurrent doubles as the view that blinks while paused and as the view that posts the
	 * one-second poll in radio mode; both time views are looked up on first use by their setters.
	 */
	private TextView               mTimeCurrent;
	private TextView               mTimeTotal;
	/**
	 * Cached title view; onStop and playTrack set it to null so the next setStatusText finds it
	 * again, and attachSeekBar and attachCurrentTime treat null as a reason to refresh the
	 * now-playing text.
	 */
	private TextView               mTitle;

	// Playlist:
	private Playlist               mPlaylist;

	// Default play mode for podcasts:
	private PlayMode               mDefaultPlayMode = PlayMode.STREAM;

	private MenuItem               mRefresh;  // null until the options menu is created or when there is no refresh action

	/**
	 * Found again by attachSeekBar on every attach and cleared in onStop; while it is null the
	 * position handlers skip the bar and only radio mode still updates the counter.
	 */
	private SeekBar                mSeekBar;

	// Prompts:
	private static final int       DIALOG_LOADING = 1;

	// Track info dialogs:
	private static final int       DIALOG_TRACK_INFO = 2;
	/**
	 * Progress dialog shown while track metadata is fetched; its onPrepareDialog starts the fetch
	 * for mGettingTrackInfo, and its cancel listener stops the running task.
	 */
	private static final int       DIALOG_GETTING_TRACK_INFO = 3;

	private static final int       EPISODE_ACTIVITY_RESULT = 1;

	// Context menu group IDs:
	private static final int       ID_CONTEXT_MENU_RINGTONE = 1;
	/**
	 * These are menu group ids, not item ids: createContextMenu stores the row position as each
	 * item's id, and onContextItemSelected switches on the group to pick the action, so every
	 * value here must stay distinct.
	 */
	private static final int       ID_CONTEXT_MENU_NOTIFICATION_SOUND = 2;
	private static final int       ID_CONTEXT_MENU_ALARM_SOUND = 3;
	private static final int       ID_CONTEXT_MENU_SHARE = 4;
	private static final int       ID_CONTEXT_MENU_STOP_PLAYBACK = 5;
	private static final int       ID_CONTEXT_MENU_TRACK_INFO = 6;
	/**
	 * Podcast-only actions; values only need to differ from the other groups, since the group id
	 * alone selects the case in onContextItemSelected.
	 */
	private static final int       ID_CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
	private static final int       ID_CONTEXT_MENU_DOWNLOAD = 12;
	private static final int       ID_CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
	private static final int       ID_CONTEXT_MENU_STREAM = 14;
	private static final int       ID_CONTEXT_MENU_PLAY = 15;
	private static final int       ID_CONTEXT_MENU_PAUSE = 16;
	private static final int       ID_CONTEXT_MENU_STOP = 17;
	private static final int       ID_CONTEXT_MENU_REWIND = 18;
	private static final int       ID_CONTEXT_MENU_DELETE = 19;

	// Variables to handle showing the track info dialog across orientation changing events:
	private boolean                mShowingTrackInfo;
	/**
	 * Root view of the track info dialog, set when onCreateDialog inflates it; onPrepareDialog
	 * fills it from the fields below and onSaveInstanceState reads its scroll offset.
	 */
	private View                   mTrackInfoView;
	/**
	 * Each of these strings feeds one dialog section; a null or empty value hides that section's
	 * heading, divider line and text in onPrepareDialog.
	 */
	private String                 mTrackInfoTitle;
	private String                 mTrackInfoAlbum;
	private String                 mTrackInfoArtist;
	private String                 mTrackInfoYear;
	private String                 mTrackInfoShoutcast;
	private String                 mTrackInfoDescription;
	/**
	 * Vertical scroll of the info dialog's ScrollView, saved across recreation and reapplied after
	 * the description is set; each freshly fetched dialog resets it to 0.
	 */
	private int                    mTrackInfoScrollY;
	/**
	 * Item whose info is being fetched; it is saved as a Parcelable, and a restored non-null value
	 * makes onCreate treat the screen as showing track info, which changes the playlist load age.
	 */
	private AudioItem              mGettingTrackInfo;
	/**
	 * URL recorded by the SevenTask error callback and kept in the instance state; canTry7Html
	 * refuses exactly this file, so a later info request for it goes straight to the empty
	 * SevenData path.
	 */
	private volatile String        mLastBad7Html;

	// String for counter label:
	private static final String    INITIAL_COUNTER_STRING = "0:00";

	// Flag indicating whether orientation is changing:
	private boolean                mOrientationChanging;

	// Flag indicating whether the refresh action is needed:
	private boolean                mNeedRefreshAction;

	// TRUE when we need to start progress when the action is ready (i.e., refresh action may not be ready when onCreateOptionsMenu is called):
	private boolean                mStartProgressWhenActionReady;

	// Playlist file:
	private static final String    PLAYLIST = "PLAYLIST";

	// Preferences:
	public static final String     AUDIO_PREFS_NAME = "org.velreria.app08.AudioActivity";
	/**
	 * Current cache map file; the old file is merged into it and deleted each time the cache
	 * service connects or is bound again, and a LOADED broadcast for either name triggers a
	 * refresh.
	 */
	private static final String    CACHE_FILENAME = "audio_cache.dat";
	private static final String    OLD_CACHE_FILENAME = "Audio44480_cache.dat";
	/**
	 * Keys under which enum names are stored; the getters turn them back with valueOf, so a stored
	 * string that is not an enum name makes them throw.
	 */
	public static final String     PLAYLIST_MODE = "PLAYLIST_MODE";
	public static final String     REPEAT_MODE = "REPEAT_MODE";
	/**
	 * Used by getPreferences only outside audio mode; with isInAudioMode returning true the
	 * shuffle and repeat settings live in AUDIO_PREFS_NAME.
	 */
	public static final String     SOUNDBOARD_PREFS_NAME = "org.velreria.app08.SoundBoardActivity";

	// Audio service:
	private AudioService           mService;
	/**
	 * mBound is set by onServiceConnected; mBinding marks a bind request in flight so
	 * bindToAudioService does not bind twice, and unbindFromAudioService unbinds when either flag
	 * is set.
	 */
	private boolean                mBound = false;
	private boolean                mBinding = false;

	// Which context menu items are enabled:
	private boolean                bContextRingtoneEnabled = false;
	private boolean                bContextNotificationSoundEnabled = false;
	private boolean                bContextAlarmSoundEnabled = false;
	/**
	 * Share is the only context item on by default; the ringtone, notification and alarm entries
	 * appear only when their flags are true.
	 */
	private boolean                bContextShareEnabled = true;

	// Which options menu items are enabled:
	private boolean                bOptionsMenuShareEnabled = true;

	// Blinking current time to indicate paused:
	private boolean                blinkOn = false;
	
	// Main thread handler:
	private final Handler		   mHandler = new Handler();
	
	// AsyncTask for getting information on downloaded files:
	private RefreshAudioCacheTask  mRefreshAudioCacheTask;
	
	// Set ringtone service receiver:
	private SetRingtoneReceiver    mSetRingtoneReceiver;

	// Player type:
	private static final int       mPlayerType = 0;

	// Audio cache and audio service receivers:
	private AudioCacheServiceReceiver mAudioCacheServiceReceiver;
	private AudioServiceReceiver   mAudioServiceReceiver;

	// Playlist manager receiver:
	private PlaylistManagerReceiver mPlaylistManagerReceiver;
	
	// Original rotation:
	private int                    mOriginalRotation = -1;

	// Autoplay track and flag:
	private int                    mAutoPlayTrack = -1;
	/**
	 * When true, track 0 plays as soon as both the playlist and the bound service are present;
	 * onCreate sets it false, and each consumer clears it after use.
	 */
	private boolean                mAutoplayFirstTrack;

	// Tasks for retrieving track info:
	private CancellableTask        mTrackInfoMetadataTask;

	// Toast for status messages:
	private Toast                  mToast = null;

	// Theme:
	private int                    mediaControlsColor = 0xDFFFFFFF;
	/**
	 * Overwritten by setMediaControlColors: the disabled tint first copies the primary tint and is
	 * then derived from the toolbar theme when one is defined.
	 */
	private int                    mediaControlsColorDisabled = 0xDFFFFFFF;
	private int                    mediaControlsBackgroundColor;

	// Flag to track whether playlist is expandable:
	private boolean                mPlaylistIsExpandable;
	
	/**
	 * Static, so it is shared by every instance of this activity; it gates the download entries of
	 * the podcast context menu.
	 */
	private static boolean         mDownloadEnabled = true;

	/**
	 * 24 h x 60 min x 60 s x 1000 ms = 86,400,000 ms; passed as the maximum age when asking the
	 * playlist manager to load a saved playlist.
	 */
	static final long              MAX_AGE_MILLISECS = 86400000L; // 1 day

	// Audio cache service:
	private ServiceConnection      mAudioCacheConnection = new ServiceConnection() {
		private static final String  TAG = "AudioCacheConnection";
		
		@Override
		public void onServiceConnected(ComponentName className,
				IBinder service) {
			if (BuildConfig.DEBUG) Log.d(TAG, "mAudioCacheConnection.onServiceConnected() called");
			LocalBinder binder = (LocalBinder) service;
			mAudioCacheService = (AudioCacheService) binder.getService();
			mBoundToCache = true;

			// Set names of cache files used:
			mAudioCacheService.setCurrentMapFile(CACHE_FILENAME);
			// The map files are set before any adapter or refresh pass uses the service, so later
			// lookups read the current file with the old entries already merged in.
			mAudioCacheService.mergeAndDeleteAudioCacheMapFile(OLD_CACHE_FILENAME);
			
			// In podcast mode the player uses the cache only when both lists hold the same ids;
			// the adapter then gets the service for its row states and a background pass
			// reconciles cache entries with the files on disk.
			if (isInPodcastMode()) {
				if (mService != null && mPlaylist != null) {
					if (mPlaylist.hasSameIds(mService.getPlaylist()))
						mService.setUseAudioCache(true);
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
			if (BuildConfig.DEBUG) Log.d(TAG, "mAudioCacheConnection.onServiceDisconnected() called");
			// The adapter is given null so it stops reading cache state from a service that is
			// gone.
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

	private boolean                mBoundToCache;
	private boolean                mBindingToCache;
	private AudioCacheService      mAudioCacheService;
	private AudioCache             mAudioCache;

	/**
	 * Background pass over the playlist that reconciles each item's cache entry with the files on
	 * external storage and, when a service is bound, with what it is playing; it returns true when
	 * any entry changed, and only then does onPostExecute redraw the list.
	 */
	class RefreshAudioCacheTask extends AsyncTask<Void, Void, Boolean> {
		private static final String TAG = "RefreshAudioCacheTask";

		public RefreshAudioCacheTask() {
			
		}

		@Override
		protected Boolean doInBackground(Void... param) {
			if (BuildConfig.DEBUG) Log.d(TAG, "doInBackground() called");
			boolean         bRefresh = false;

			// Without both a playlist and the cache service there is nothing to reconcile;
			// returning false leaves the list as it is.
			if (mPlaylist == null || mAudioCacheService == null) {
				if (BuildConfig.DEBUG) Log.d(TAG, "Playlist or audio cache service is null");
				return new Boolean(bRefresh);
			}

			int plsize = mPlaylist.size();

			// Storage state is read once per pass; with unreadable storage every cached or
			// downloaded entry is treated as having no file.
			boolean externalReadable = FileUtils.isExternalStorageReadable();
			boolean externalWriteable = FileUtils.isExternalStorageWriteable();

			// With a service the pass can also compare entries to the current item; without one
			// only the disk checks in the else branch run.
			if (mService != null) {
				boolean samePlaylist = mPlaylist.hasSameIds(mService.getPlaylist());
				// When the lists differ, pendingItem is AudioItem.emptyItem() instead of the
				// service's current item, and the PLAYING reset below fires for every such entry
				// regardless of the file match.
				AudioItem pendingItem = (samePlaylist) ? mService.getCurrentItem() : AudioItem.emptyItem();
			
				// isCancelled is checked before each item, so cancel(true) from onStop ends the
				// loop between items.
				for (int i = 0; i < plsize && !isCancelled(); i++) {
					AudioItem item = mPlaylist.getItem(i);
					if (item == null) {
						continue;
					}

					String filename = item.getFile();
					boolean hasSameFileAsCurrentItem = item.hasSameFileAs(pendingItem);
				
					if (mAudioCacheService.containsKey(filename)) {
						CacheItem cacheItem = mAudioCacheService.get(filename);
						// A cached entry whose file is gone becomes uncached; a DOWNLOADED entry
						// not yet flagged cached is reset to NONE if its file is missing, or
						// flagged cached if present. Example: status DOWNLOADED with the file on
						// disk gives setIsCached true and a list refresh.
						if (cacheItem.isCached()) {
							if (!externalReadable || !cacheFileExists(cacheItem.getCacheFile())) {
								if (BuildConfig.DEBUG) Log.d(TAG, "Item " + i + " is in cache, but cache file doesn't exist; removing it from cache");
								mAudioCacheService.setIsCached(filename, false);
								bRefresh = true;
							}
						} else if (cacheItem.getStatus() == CacheItem.Status.DOWNLOADED) {
							if (!externalReadable || !cacheFileExists(cacheItem.getCacheFile())) {
								mAudioCacheService.setStatus(filename, CacheItem.Status.NONE);
							} else {
								mAudioCacheService.setIsCached(filename, true);
							}
							bRefresh = true;
						}

						CacheItem.Status status = cacheItem.getStatus();
						// Queued items restart downloading only with writable storage and only for
						// streamed, non-shoutcast tracks.
						if (externalWriteable && status == CacheItem.Status.QUEUED) {
							if (item.isStreaming() && !item.getTrackType().isShoutcast())
								mAudioCacheService.downloadAndAddToCache(item.getFile(), false, false);
						} else if (status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING) {
							if (!samePlaylist || !hasSameFileAsCurrentItem) {
								if (BuildConfig.DEBUG) Log.d(TAG, "Resetting PLAYING/STREAMING status to STOPPED for item " + i);
								mAudioCacheService.setStatus(filename, CacheItem.Status.STOPPED);
								bRefresh = true;
							}
						}
					}

					// The service's current item gets a live status: STREAMING when the source is
					// remote and PLAYING otherwise while playing, PAUSED while paused; any other
					// state skips the item through continue.
					if (samePlaylist && hasSameFileAsCurrentItem) {
						CacheItem.Status newStatus;
					
						if (mService.isPlaying()) {
							newStatus = (mService.isRemoteDataSource()) ? CacheItem.Status.STREAMING : CacheItem.Status.PLAYING;
						} else if (mService.isPaused()) {
							newStatus = CacheItem.Status.PAUSED;
						} else
							continue;
					
						if (BuildConfig.DEBUG) Log.d(TAG, "Setting item " + i + " to newStatus " + newStatus);
						mAudioCacheService.setStatus(filename, newStatus);
						bRefresh = true;
					}
				}
			} else {
				// Without a service only the disk checks run; no status is reset from or set to a
				// playback state.
				for (int i = 0; i < plsize && !isCancelled(); i++) {
					AudioItem item = mPlaylist.getItem(i);
					if (item == null) {
						continue;
					}

					String filename = item.getFile();
					if (mAudioCacheService.containsKey(filename)) {
						CacheItem cacheItem = mAudioCacheService.get(filename);
						if (cacheItem.isCached()) {
							if (!externalReadable || !cacheFileExists(cacheItem.getCacheFile())) {
								if (BuildConfig.DEBUG) Log.d(TAG, "Item " + i + " is in cache, but cache file doesn't exist; removing it from cache");
								mAudioCacheService.setIsCached(filename, false);
								bRefresh = true;
							}
						} else if (cacheItem.getStatus() == CacheItem.Status.DOWNLOADED) {
							if (!externalReadable || !cacheFileExists(cacheItem.getCacheFile())) {
								mAudioCacheService.setStatus(filename, CacheItem.Status.NONE);
							} else {
								mAudioCacheService.setIsCached(filename, true);
							}
							bRefresh = true;
						}
					}
				}
			}

			if (BuildConfig.DEBUG) Log.d(TAG, "doInBackground() done, returning " + bRefresh);
			return new Boolean(bRefresh);
		}
		
		@Override
		protected void onCancelled() {
			if (BuildConfig.DEBUG) Log.d(TAG, "onCancelled() called");
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			if (BuildConfig.DEBUG) Log.d(TAG, "onPostExecute() called");
			// The list is redrawn only when the pass changed something and was not cancelled.
			if (!isCancelled() && result && mRecyclerView != null) {
				if (BuildConfig.DEBUG) Log.d(TAG, "Refreshing adapter");
				RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
				if (adapter != null) {
					if (BuildConfig.DEBUG) Log.d(TAG, "Calling notifyDataSetChanged() on list item adapter");
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private ServiceConnection      mConnection = new ServiceConnection() {
		private static final String  TAG = "AudioServiceConnection";

		@Override
		public void onServiceConnected(ComponentName arg0, IBinder service) {
			if (BuildConfig.DEBUG) Log.d(TAG, "onServiceConnected() called");
			LocalBinder binder = (LocalBinder) service;
			// Once bound, the seek bar and radio time display attach to the live service before
			// the playlists are reconciled, so the controls show the service's position right
			// away.
			mService = (AudioService) binder.getService();
			mBound = true;

			attachSeekBar();

			if (isInRadioMode()) {
				attachCurrentTime();
			}

			// A paused service on this playlist restarts the blinking counter, since the rebuilt
			// UI starts without it.
			if (mService != null && isSamePlaylist()) {
				if (mService.getState() == State.Paused)
					startTimeBlink();
			}
			
			// Sync playlist with playlist from service, if service is playing the same playlist:
			if (mPlaylist != null && mService != null) {
				Playlist servicePlaylist = mService.getPlaylist();
				// An empty service takes this activity's playlist; a service holding the same
				// playlist id becomes the source instead, and mPlaylist and the adapter both get
				// the list it returns; a different non-empty playlist is left alone.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					mService.setPlaylist(mPlaylist);
					mService.setPlayerType(mPlayerType);
					mService.setUseAudioCache(isInPodcastMode());
				} else if (mPlaylist.hasSamePlaylistId(servicePlaylist)) {
					mPlaylist = servicePlaylist;
					mService.setPlayerType(mPlayerType);
					mService.setUseAudioCache(isInPodcastMode());

					if (isInPodcastMode()) {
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
				
				// A pending autoplay track plays only when the service is stopped or paused on
				// another playlist, so a track already playing or paused here is not restarted;
				// the request is cleared either way. Example: track 3 requested while the service
				// is paused on this playlist plays nothing and resets mAutoPlayTrack to -1.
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
			
			// Indicators are redrawn last, from prefs or from the playlist that was just
			// synchronised.
			initializeIndicators();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			if (BuildConfig.DEBUG) Log.d(TAG, "onServiceDisconnected() called");
			// Only the bound flag drops here; mService keeps its value until onDestroy clears it.
			mBound = false;
		}
	};

	/**
	 * Handle ringtone completed broadcasts from SetRingtoneService.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		private static final String  TAG = "SetRingtoneReceiver";

		@Override
        public void onReceive(Context context, Intent intent) {
			// Both recognised actions reach only the debug log; no UI changes on either.
			String action = intent.getAction();

			if (BuildConfig.DEBUG) Log.d(TAG, "Received intent with action = " + action);

			if ("org.velreria.app08.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// No action taken
			} else if ("org.velreria.app08.SetRingtoneService.ERROR".equals(action)) {
				// No action taken
			}
		}
	};
	
	/**
	 * Handle broadcasts from PlaylistManager intent service.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		private final static String TAG = "PlaylistManagerReceiver";

		@Override
        public void onReceive(Context context, Intent intent) {
        	String action = intent.getAction();
			if (BuildConfig.DEBUG) Log.d(TAG, "onReceive() called; action = " + action);

        	if ("org.velreria.app08.Audio44480.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        		// Synchronize the loaded playlist with the existing playlist:
				boolean syncService = false;
       			// The service is given the new list only when it has no playlist or already holds
       			// one with the same ids, so a different playlist it is playing is not displaced.
       			if (mService != null) {
					if (mService.getPlaylist() == null || mService.getPlaylist().hasSameIds(mPlaylist))
						syncService = true;
       			}
				// Load repeat and playlist modes from preferences:
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlaylistMode playlistMode = getPlaylistMode();

				// The manager hands its result over through a static holder rather than the
				// intent; a null result leaves the current list in place.
				Playlist loadedPlaylist = Audio44480_PlaylistManager.getPlaylist();
				if (loadedPlaylist != null) {
        			if (BuildConfig.DEBUG) Log.d(TAG, "PLAYLIST_LOADED");
   					mPlaylist = loadedPlaylist;
   					mPlaylist.setRepeatMode(repeatMode);
   					mPlaylist.setPlaylistMode(playlistMode);
	    			// Order matters: syncing first copies the current track and player state from
	    			// the service, then the list and indicators are rebuilt from the synced
	    			// playlist, and only then is it saved.
	    			synchronizeWithService(mPlaylist);
	    			initializeList();
					initializeIndicators();
	    			savePlaylist();
        			if (syncService) {
						mService.setPlaylist(mPlaylist);
						mService.setPlayerType(mPlayerType);
					}		
					if (isInMusicMode())
						attachSeekBar();
					if (isInRadioMode())
						attachCurrentTime();

					if (mService != null && isSamePlaylist()) {
						if (mService.getState() == State.Paused)
							startTimeBlink();
					}
				
					if (isInPodcastMode())
						supportInvalidateOptionsMenu();
				}
        	} else if ("org.velreria.app08.Audio44480.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
  				// Initiate playlist expansion:
        		if (BuildConfig.DEBUG) Log.d(TAG, "PLAYLIST_NOT_LOADED");
        		// No saved playlist could be loaded, so a fresh expansion starts; its result
        		// arrives later as PLAYLIST_EXPANDED or ERROR.
        		expandRemotePlaylistItems();
        	} else if ("org.velreria.app08.Audio44480.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same steps as PLAYLIST_LOADED except the save, because expandRemotePlaylistItems
				// already asks the manager to save after expanding.
				boolean syncService = false;
       			if (mService != null) {
					if (mService.getPlaylist() == null || mService.getPlaylist().hasSameIds(mPlaylist))
						syncService = true;
       			}
				// Load repeat and playlist modes from preferences:
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlaylistMode playlistMode = getPlaylistMode();
				
				Playlist expandedPlaylist = Audio44480_PlaylistManager.getPlaylist();
				if (expandedPlaylist != null) {
					if (BuildConfig.DEBUG) Log.d(TAG, "PLAYLIST_EXPANDED");
   					mPlaylist = expandedPlaylist;
   					mPlaylist.setRepeatMode(repeatMode);
   					mPlaylist.setPlaylistMode(playlistMode);
	    			synchronizeWithService(mPlaylist);
	    			initializeList();
					initializeIndicators();
        			if (syncService) {
						mService.setPlaylist(mPlaylist);
						mService.setPlayerType(mPlayerType);
					}		
				
					if (isInPodcastMode())
						supportInvalidateOptionsMenu();
				}
					
	    		// Progress stops whether or not an expanded playlist was available.
	    		stopProgress();
        	} else if ("org.velreria.app08.Audio44480.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				if (BuildConfig.DEBUG) Log.d(TAG, "PLAYLIST_SAVED");
				// Nothing else to do here...
        	} else if ("org.velreria.app08.Audio44480.PlaylistManager.broadcast.ERROR".equals(action)) {
        		// The status extra is an enum name turned back with valueOf; only ERROR_EXPANDING
        		// has a visible effect, collapsing the refresh progress.
        		String error = intent.getStringExtra("org.velreria.app08.PlaylistManager.extra.STATUS");
				if (error != null) {
					PlaylistManagerStatus status = PlaylistManagerStatus.valueOf(error);
					switch (status) {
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
	};

	/**
	 * Handle broadcasts from AudioService.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		private static final String  TAG = "AudioServiceReceiver";

		@Override
        public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (BuildConfig.DEBUG) Log.d(TAG, "Received intent with action = " + action);

			// All service broadcasts are dropped unless the service holds this playlist, so
			// another playlist's progress never moves these controls.
			if (!isSamePlaylist()) {
				if (BuildConfig.DEBUG) Log.d(TAG, "Received broadcast for other playlist (action = " + action + ")");
				return;
			}

			if ("org.velreria.app08.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("org.velreria.app08.extra.STATE");
				int playerType = intent.getIntExtra("org.velreria.app08.extra.PLAYER_TYPE", 0);
				if (false && BuildConfig.DEBUG) Log.d(TAG, "onReceive(): PLAYER_STATE_CHANGED; playerState = " + stateString + ", playerType = " + playerType);

				// Playing attaches the seek bar or radio timer and shows pause; Paused shows play
				// and blinks the time; Stopped zeroes the bar and clears any status other than
				// no_track; Preparing shows the now-playing text and resets bar and counter to
				// zero.
				switch (State.valueOf(stateString)) {
				case Playing:
					if (isInMusicMode())
						attachSeekBar();
					else if (isInRadioMode())
						attachCurrentTime();
					updatePlayPauseMediaButtons(true);
					stopTimeBlink();
					break;

				case Paused:
					updatePlayPauseMediaButtons(false);
					startTimeBlink();
					break;

				case Stopped:
					stopSeekBar();
					updatePlayPauseMediaButtons(false);
					stopTimeBlink();
					if (mStatusText != null && !mStatusText.equals(getString(R.string.no_track))) {
						setStatusText("");
					}
					break;

				case Preparing:
					if (mService != null)
						setStatusText(mService.getNowPlayingText());
					updatePlayPauseMediaButtons(true);
					stopTimeBlink();
					if (mSeekBar != null) {
						mSeekBar.setProgress(0);
					}
					setTimeCurrent(INITIAL_COUNTER_STRING);
					break;

				default:
					break;
				}

				// Update list so the correct icons are displayed:
				RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
				// The list is redrawn after every state change so the row icons match the new
				// state.
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else if ("org.velreria.app08.broadcast.POSITION_CHANGED".equals(action)) {
				// Get the new media playback position:
				if (mSeekBar != null) {
					// With a seek bar the broadcast position moves both bar and counter; without
					// one only radio mode updates the counter, using the same formatter.
					int seekPosition = intent.getIntExtra("org.velreria.app08.extra.SEEK_POSITION", 0);
					if (BuildConfig.DEBUG) Log.d(TAG, "onReceive(): PLAYER_POSITION_CHANGED; seekPosition = " + seekPosition);
					mSeekBar.setProgress(seekPosition);
					setTimeCurrent(formatCounterString(seekPosition));
				} else if (isInRadioMode()) {
					int seekPosition = intent.getIntExtra("org.velreria.app08.extra.SEEK_POSITION", 0);
					if (BuildConfig.DEBUG) Log.d(TAG, "onReceive(): PLAYER_POSITION_CHANGED; seekPosition = " + seekPosition);
					setTimeCurrent(formatCounterString(seekPosition));
				}
			} else if ("org.velreria.app08.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				if (isInAudioMode()) {
					String nowPlayingText = intent.getStringExtra("org.velreria.app08.extra.NOW_PLAYING_TEXT");
					if (BuildConfig.DEBUG) Log.d(TAG, "onReceive(): PLAYER_NOW_PLAYING_TEXT_CHANGED; nowPlayingText = " + nowPlayingText);
					// An empty title shows no_track; a real title that arrives while the service
					// is stopped and the status shows something else is blanked instead.
					if (nowPlayingText == null || nowPlayingText.length() == 0) {
						nowPlayingText = getString(R.string.no_track);
					} else if (mService != null && mService.getState() == AudioService.State.Stopped && mStatusText != null && !mStatusText.equals(getString(R.string.no_track))) {
						// Service is stopped; clear the status text:
						nowPlayingText = "";
					}
					setStatusText(nowPlayingText);
				}
			} else if ("org.velreria.app08.broadcast.TRACK_CHANGED".equals(action)) {
				if (BuildConfig.DEBUG) Log.d(TAG, "onReceive(): PLAYER_TRACK_CHANGED");
			} else if ("org.velreria.app08.broadcast.ERROR".equals(action)) {
				// An error message replaces the status text; a broadcast without one leaves the
				// text as it is.
				String errorString = intent.getStringExtra("org.velreria.app08.extra.ERROR_MESSAGE");
				if (errorString != null) {
					setStatusText(errorString);
				}
			}
		}
	};

	/**
	 * Handle broadcasts from AudioCacheService.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		private static final String  TAG = "AudioCacheServiceReceiver";

		@Override
        public void onReceive(Context context, Intent intent) {
			// Cache events only matter in podcast mode; in any other mode the receiver returns at
			// once.
			if (!isInPodcastMode())
				return;

			String action = intent.getAction();
			if (BuildConfig.DEBUG) Log.d(TAG, "Received intent with action = " + action);

			if ("org.velreria.app08.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				if (BuildConfig.DEBUG) Log.d(TAG, "AUDIO_CACHE_STATUS_CHANGE event");
				// Download progress or status; update views:
				RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
				if (adapter != null) {
					if (BuildConfig.DEBUG) Log.d(TAG, "Calling notifyDataSetChanged() on list item adapter");
					adapter.notifyDataSetChanged();
				}
			} else if ("org.velreria.app08.AudioCache.broadcast.DOWNLOADED".equals(action)
					||
					   "org.velreria.app08.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				if (BuildConfig.DEBUG) Log.d(TAG, "AUDIO_CACHE_DOWNLOADED or AUDIO_CACHE_ALREADY_IN_CACHE event");
				// Look up the playlist item for the downloaded file:
				String fromUri = intent.getStringExtra("org.velreria.app08.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (mPlaylist != null) {
						mPlaylist.findByFile(fromUri);
					}
				}
			} else if ("org.velreria.app08.AudioCache.broadcast.DELETED".equals(action)) {
				if (BuildConfig.DEBUG) Log.d(TAG, "AUDIO_CACHE_DELETED event");
				// Deletion completed; notify if the file belongs to this playlist:
				String fromUri = intent.getStringExtra("org.velreria.app08.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					// A toast appears only when the deleted file belongs to this playlist, since
					// findByFile returns -1 for any other file.
					if (mPlaylist != null && mPlaylist.findByFile(fromUri) != -1) {
						Toast.makeText(Audio44480.this,
									   R.string.downloaded_file_deleted,
									   Toast.LENGTH_LONG).show();
					}
				}
			} else if ("org.velreria.app08.AudioCache.broadcast.LOADED".equals(action)) {
				if (BuildConfig.DEBUG) Log.d(TAG, "AUDIO_CACHE_LOADED event");
				String filename = intent.getStringExtra("org.velreria.app08.extra.FILENAME");
				// Only loads of this activity's current or old map file start a reconciliation
				// pass and a redraw.
				if (filename != null && (filename.equals(CACHE_FILENAME) || filename.equals(OLD_CACHE_FILENAME))) {
					refreshAudioCache();
					// Update view:
					RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
					if (adapter != null) {
						if (BuildConfig.DEBUG) Log.d(TAG, "Calling notifyDataSetChanged() on list item adapter");
						adapter.notifyDataSetChanged();
					}
				}
			} else if ("org.velreria.app08.AudioCache.broadcast.CANCELLED".equals(action)) {
				if (BuildConfig.DEBUG) Log.d(TAG, "AUDIO_CACHE_CANCELLED");
				// Nothing else to do here...
			} else if ("org.velreria.app08.AudioCache.broadcast.ERROR".equals(action)) {
				if (BuildConfig.DEBUG) Log.d(TAG, "AUDIO_CACHE_ERROR");
				String errorMessage = intent.getStringExtra("org.velreria.app08.extra.ERROR_MESSAGE");
				if (errorMessage != null && errorMessage.length() > 0) {
					Toast.makeText(Audio44480.this,
								   errorMessage,
								   Toast.LENGTH_LONG).show();
				}
			}
		}
	};

	/**
	 * Each tick flips the counter's visibility and the flag, so the time shows on every other
	 * tick; stopTimeBlink ends this and forces the counter visible.
	 */
	private Blink                  mBlinker = new Blink(500, new Runnable() {
        public void run() {
			if (mTimeCurrent != null) {
				mTimeCurrent.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
				blinkOn = !blinkOn;
			}
        }
	});

	/**
	 * Reads the service position and reschedules itself one second later only while playing, so
	 * the loop ends by itself after a pause or stop. A position of -1 shows 0:00; otherwise the
	 * formatted position is shown.
	 */
	private Runnable onEverySecond = new Runnable() {
		public void run() {
			if (mService != null) {
				if (mSeekBar != null) {
					int pos = mService.getCurrentPosition();
					if (pos != -1) {
						mSeekBar.setProgress(pos);
						setTimeCurrent(formatCounterString(pos));
					} else {
						mSeekBar.setProgress(pos);
						setTimeCurrent(INITIAL_COUNTER_STRING);
					}
					if (mService != null && mService.isPlaying()) {
						mSeekBar.postDelayed(onEverySecond, 1000);
					}
				} else if (isInRadioMode()) {
					int pos = mService.getCurrentPosition();
					if (pos != -1) {
						setTimeCurrent(formatCounterString(pos));
					} else {
						setTimeCurrent(INITIAL_COUNTER_STRING);
					}
					if (mService != null && mService.isPlaying()) {
						mTimeCurrent.postDelayed(onEverySecond, 1000);
					}
				}
			}
		}
	};

	private static ParentCheck     mParentCheck = new ParentCheck();

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	
	@Override
	public String[] getParentClassNamesArray() {
		Resources resources = getResources();
		return resources.getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio44480_activity_title);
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
	protected void onUserLeaveHint() {
	}

	/**
	 * The service is started before binding so it keeps running after this activity unbinds; a
	 * call while already bound only resets the map files, and a call during a bind does nothing.
	 */
	private void bindToAudioCache() {
		if (!mBoundToCache && !mBindingToCache) {
			mBindingToCache = true;
			Intent intent = new Intent("org.velreria.app08.AudioCache.action.START",
									   null,
									   getApplicationContext(),
									   AudioCacheService.class);
			startService(intent);
			bindService(intent, mAudioCacheConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
		} else if (mBoundToCache && mAudioCacheService != null) {
			// Set names of cache files used:
			mAudioCacheService.setCurrentMapFile(CACHE_FILENAME);
			mAudioCacheService.mergeAndDeleteAudioCacheMapFile(OLD_CACHE_FILENAME);
		}
	}
	
	/**
	 * Binding alone does not start the service; play actions later go through startService. The
	 * player type travels in the bind intent, and mBinding blocks a second bind until
	 * unbindFromAudioService clears it.
	 */
	private void bindToAudioService() {
		if (!mBound && !mBinding) {
			mBinding = true;
			Intent intent = new Intent("org.velreria.app08.audio.action.START",
									   null,
									   this,
									   AudioService.class);
			intent.putExtra("org.velreria.app08.extra.PLAYER_TYPE", mPlayerType);
			bindService(intent, mConnection, BIND_AUTO_CREATE);
		}
	}
	
	/**
	 * Steps OFF to ONE_TRACK to ALL_TRACKS and back to OFF, toasting the new mode. Example: prefs
	 * hold ONE_TRACK, so ALL_TRACKS is applied with the repeating_all_songs text; any other value
	 * returns without change.
	 */
	private void cycleRepeatMode() {
		Playlist.RepeatMode repeatMode = getRepeatMode();
		
		Playlist.RepeatMode newRepeatMode = Playlist.RepeatMode.OFF;
		int statusTextId = 0;
		
		switch (repeatMode) {
		case OFF:
			newRepeatMode = Playlist.RepeatMode.ONE_TRACK;
			statusTextId = R.string.repeating_current_song;
			break;
			
		case ONE_TRACK:
			newRepeatMode = Playlist.RepeatMode.ALL_TRACKS;
			statusTextId = R.string.repeating_all_songs;
			break;
			
		case ALL_TRACKS:
			setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
			return;
			
		default:
			return;
		}
		
		setRepeatMode(newRepeatMode, getString(statusTextId));
	}

	/**
	 * Download is offered unless the file is already queued, downloading, downloaded or playing;
	 * without the cache service nothing can be downloaded.
	 */
	private boolean canDownload(String filename) {
		if (mAudioCacheService == null)
			return false;

		CacheItem.Status status = mAudioCacheService.getStatus(filename);
		if (status == CacheItem.Status.QUEUED
			||
			status == CacheItem.Status.DOWNLOADING
			||
			status == CacheItem.Status.DOWNLOADED
			||
			status == CacheItem.Status.PLAYING)
			return false;

		return true;
	}

	/**
	 * From API 23 on, writing system settings needs the user's explicit approval; earlier versions
	 * grant it with the manifest permission, so true is returned.
	 */
	private boolean canModifySystemSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	private boolean isDownloading(String filename) {
		if (mAudioCacheService == null)
			return false;

		if (mAudioCacheService.getStatus(filename) == CacheItem.Status.DOWNLOADING)
			return true;

		return false;
	}

	private boolean isDownloadingOrQueued(String filename) {
		if (mAudioCacheService == null)
			return false;

		CacheItem.Status status = mAudioCacheService.getStatus(filename);
		return status == CacheItem.Status.DOWNLOADING || status == CacheItem.Status.QUEUED;
	}

	/**
	 * Resolves the cache name to a full path through the service and checks that the file exists;
	 * a null or empty name or a missing service counts as no file, which makes the refresh pass
	 * mark the entry uncached.
	 */
	private boolean cacheFileExists(String filename) {
		if (mAudioCacheService != null && filename != null && filename.length() > 0) {
			String cacheFile = mAudioCacheService.getCacheFilePath(filename);
			File fc = new File(cacheFile);
			return fc.exists();
		}
		return false;
	}

	/**
	 * Streaming is offered unless the file is already streaming, downloading, downloaded or
	 * playing; unlike canDownload, a QUEUED file can still be streamed.
	 */
	private boolean canStream(String filename) {
		if (mAudioCacheService == null)
			return false;

		CacheItem.Status status = mAudioCacheService.getStatus(filename);
		if (status == CacheItem.Status.STREAMING
			||
			status == CacheItem.Status.DOWNLOADING
			||
			status == CacheItem.Status.DOWNLOADED
			||
			status == CacheItem.Status.PLAYING)
			return false;

		return true;
	}

	/**
	 * A read-only mount still counts as readable, while writeable needs a full mount.
	 */
	private static boolean isExternalStorageReadable() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
	}

	private static boolean isExternalStorageWriteable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Scans every running service for an exact class-name match; a null or empty name returns
	 * false without querying.
	 */
	private boolean isServiceRunning(String className) {
		if (className != null && !"".equals(className)) {
			ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
			for (ActivityManager.RunningServiceInfo info : manager.getRunningServices(Integer.MAX_VALUE)) {
				if (className.equals(info.service.getClassName())) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Radio-mode counterpart of attachSeekBar: only when the service holds this playlist does it
	 * show the title (if no title view is cached), the current position, start the one-second poll
	 * while playing, and sync the play and pause buttons.
	 */
	private void attachCurrentTime() {
		if (isInRadioMode() && mService != null && isSamePlaylist()) {
			if (mService.isAlive()) {
				if (mTitle == null)
					setStatusText(mService.getNowPlayingText());
				int pos = mService.getCurrentPosition();
				if (pos != -1) {
					setTimeCurrent(formatCounterString(pos));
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
	 * The bar is found again on each call because onStop clears it. For this playlist it is
	 * enabled, sized to the track and synced; otherwise it is disabled and the whole control strip
	 * falls back to no_track and 0:00.
	 */
	private void attachSeekBar() {
		mSeekBar = (SeekBar)findViewById(R.id.seekbar);
		if (mSeekBar != null) {
			if (mService != null && isSamePlaylist()) {
				mSeekBar.setEnabled(true);
				if (mService.isAlive()) {
					// The bar's range is the track duration, so progress and the positions the
					// service reports share one unit; a duration of 180000 allows progress 0 to
					// 180000.
					mSeekBar.setMax(mService.getDuration());
					if (mTitle == null || mStatusText == null || mStatusText.equals(getString(R.string.no_track)))
						setStatusText(mService.getNowPlayingText());
					int pos = mService.getCurrentPosition();
					if (pos != -1) {
						mSeekBar.setProgress(pos);
						setTimeCurrent(formatCounterString(pos));
					} else {
						mSeekBar.setProgress(0);
						setTimeCurrent(INITIAL_COUNTER_STRING);
					}
					int duration = mService.getDuration();
					setTimeTotal((duration != -1) ? formatCounterString(duration) : INITIAL_COUNTER_STRING);
					// Polling starts only while playing; onEverySecond keeps rescheduling itself
					// from here until playback stops.
					if (mService.isPlaying()) {
						mSeekBar.postDelayed(onEverySecond, 1000);
					}
				}
				else
					mSeekBar.setProgress(0);
				// Only user drags seek, and only while the service holds this playlist; the
				// counter follows the thumb in either case.
				mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						if (fromUser) {
							if (mService != null) {
								if (isSamePlaylist())
									mService.seekTo(progress);
								setTimeCurrent(formatCounterString(progress));
							}
						}
					}
					
					public void onStartTrackingTouch(SeekBar seekBar) {
						
					}
					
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

				// The list is redrawn so the rows reflect that the service is not playing this
				// playlist.
				RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
				if (adapter != null) {
					if (BuildConfig.DEBUG) Log.d(TAG, "Calling notifyDataSetChanged() on list item adapter");
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Share text is taken, in order, from the service's now-playing text (plus the file for
	 * podcast or shoutcast items), from the playlist's current item, or from listening_to with the
	 * activity title. Example: nothing alive and no current track gives listening_to applied to
	 * the title at mActivityIndex.
	 */
	private Intent createShareIntent() {
		String subject = "";
		
		if (mService != null && mService.isAlive()) {
			subject = mService.getNowPlayingText();
			// The no_track placeholder counts as nothing playing, just like an empty text.
			if (subject == null || subject.length() == 0 || subject.equals(getString(R.string.no_track))) {
				subject = "";
			} else {
				subject = getString(R.string.listening_to, subject);
			}
			AudioItem currentItem = mService.getCurrentItem();
			if (currentItem != null) {
				if (isInPodcastMode() || currentItem.isShoutcast()) {
					if (subject.length() > 0)
						subject += " ";
					subject += currentItem.getFile();
				}
			}
		} else if (mPlaylist != null && mPlaylist.getCurrentTrack() != -1) {
			subject = getShareTextForItem(mPlaylist.getCurrentItem());
		}
		
		if (subject.length() == 0) {
			if (BuildConfig.DEBUG) Log.d(TAG, "Service is not playing anything and there is no current track");
			subject = getString(R.string.listening_to, ActionBarUtils.getActivityTitleFromIndex(this, mActivityIndex, R.array.activity_000_titles));
		}

		Intent share = new Intent(Intent.ACTION_SEND);
		share.setType("text/plain");
		share.putExtra(Intent.EXTRA_TEXT, subject);
		
		return share;
	}

	/**
	 * Builds "title (artist, album, date)" from the non-empty parts, formatting the date in
	 * podcast mode, then appends the file for podcast or shoutcast items; an untitled item uses
	 * its file name. Example: title T, artist A, no album, date D gives "T (A, D)" wrapped in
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
				boolean bHaveArtist = (artist != null && artist.length() > 0);
				boolean bHaveAlbum = (album != null && album.length() > 0);
				boolean bHaveDate = (date != null && date.length() > 0);

				shareText = title;
				if (bHaveArtist || bHaveAlbum || bHaveDate) {
					shareText += " (";
				}
				if (bHaveArtist) {
					shareText += artist;
					if (bHaveAlbum) {
						shareText += ", " + album;
					}
					if (bHaveDate) {
						if (isInPodcastMode())
							shareText += ", " + DateUtils.formatDateTime(this,
																		 DateHelper.parseDate(date).getTime(),
																		 DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						else
							shareText += ", " + date;
					}
				} else if (bHaveAlbum) {
					shareText += album;
					if (bHaveDate) {
						if (isInPodcastMode())
							shareText += ", " + DateUtils.formatDateTime(this,
																		 DateHelper.parseDate(date).getTime(),
																		 DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						else
							shareText += ", " + date;
					}
				} else if (bHaveDate) {
					if (isInPodcastMode())
						shareText += DateUtils.formatDateTime(this,
															  DateHelper.parseDate(date).getTime(),
															  DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
					else
						shareText += date;
				}
				if (bHaveArtist || bHaveAlbum || bHaveDate) {
					shareText += ")";
				}
				if (isInPodcastMode() || item.isShoutcast()) {
					if (shareText.length() > 0)
						shareText += " ";
					shareText += item.getFile();
				}
			} else {
				String filename = item.getFile();
				if (filename != null && filename.length() > 0) {
					shareText = item.getFile();
				}
			}
		}
		return getString(R.string.listening_to, shareText);
	}
	
	/**
	 * Share intent for one row; it returns null after a toast when the playlist or item is
	 * missing, and the context-menu handler skips startActivity on null.
	 */
	private Intent createShareIntent(int position) {
		if (mPlaylist != null) {
			AudioItem item = mPlaylist.getItem(position);
			if (item != null) {
				String subject = getShareTextForItem(item);

				if (subject.length() == 0) {
					if (BuildConfig.DEBUG) Log.d(TAG, "Audio field is 0-length for item at position " + position);
					subject = getString(R.string.listening_to, ActionBarUtils.getActivityTitleFromIndex(this, mActivityIndex, R.array.activity_000_titles));
				}
				Intent share = new Intent(Intent.ACTION_SEND);
				share.setType("text/plain");
				share.putExtra(Intent.EXTRA_TEXT, subject);
				
				return share;
			} else {
				if (BuildConfig.DEBUG) Log.d(TAG, "Audio is null for item at position " + position);
				Toast.makeText(this,
							   R.string.error_could_not_get_selected_item,
							   Toast.LENGTH_LONG).show();
			}			
		} else {
			if (BuildConfig.DEBUG) Log.d(TAG, "Playlist is null");
			Toast.makeText(this,
						   R.string.error_no_playlist,
						   Toast.LENGTH_LONG).show();
		}
		return null;
	}

	/**
	 * Builds an empty playlist with the current modes, parks it in the manager's static holder and
	 * starts the EXPAND action with the array resources to fill it; the manager saves afterwards
	 * and answers with PLAYLIST_EXPANDED or ERROR, which stop the progress started here.
	 */
	private void expandRemotePlaylistItems() {
		if (BuildConfig.DEBUG) Log.d(TAG, "expandRemotePlaylistItems() called");
		// Build a fresh playlist, hand it to the playlist manager intent service and start expansion:
		Intent intent = new Intent("org.velreria.app08.Audio44480.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio44480_PlaylistManager.class);

		Playlist playlist = new Playlist.Builder(this)
			.setFolder("Audio44480/playlist_360840_57219_44480")
			.setPlaybackMode(getPlaybackMode())
			.setPlaylistMode(getPlaylistMode())
			.setRepeatMode(getRepeatMode())
			.setActivityClassName(getActivityClassNameForPlaylist())
			.build();
		if (playlist != null) {
			Audio44480_PlaylistManager.setPlaylist(playlist);

			intent.putExtra("org.velreria.app08.PlaylistManager.extra.FILES_RES_ID", R.array.Audio44480_track_files);
			intent.putExtra("org.velreria.app08.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio44480_track_titles);
			intent.putExtra("org.velreria.app08.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio44480_track_descriptions);
			intent.putExtra("org.velreria.app08.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio44480_track_types);
			intent.putExtra("org.velreria.app08.PlaylistManager.extra.FILENAME", "Audio44480_playlist.json");
			intent.putExtra("org.velreria.app08.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(intent);

			if (BuildConfig.DEBUG) Log.d(TAG, "Calling startProgress()");
			startProgress();
		} else {
			Toast.makeText(this,
						   R.string.unable_to_expand_playlist,
						   Toast.LENGTH_LONG).show();
			// If no playlist could be built, the list is still initialised from the existing
			// mPlaylist.
			initializeList();
		}
	}

	/**
	 * Static so callers need no activity instance; the PLAY intent carries track index, player
	 * type, playlist id, the manager's action prefix and an optional title, plus a PendingIntent
	 * for the manager's load intent for the saved playlist file.
	 */
	static Intent getLoadAndPlayServiceIntent(final Context context,
											  final Playlist playlist,
											  final int playerType,
											  final int trackIndex,
											  final String title) {
		Intent service = new Intent("org.velreria.app08.audio.action.PLAY",
									null,
									context,
									AudioService.class);
        service.putExtra("org.velreria.app08.extra.TRACK_INDEX", trackIndex);
        service.putExtra("org.velreria.app08.extra.PLAYER_TYPE", playerType);
		if (playlist != null) {
			service.putExtra("org.velreria.app08.extra.PLAYLIST_ID", playlist.getPlaylistId());
		}

		// Set action prefix for PlaylistManager intent service:
		service.putExtra("org.velreria.app08.extra.PLAYLIST_MANAGER_PREFIX", Audio44480_PlaylistManager.getPlaylistManagerPrefix());

		// Set title, if set:
		if (title != null && !title.isEmpty()) {
			service.putExtra("org.velreria.app08.extra.TITLE", title);
		}

		// Set playlist load intent:
		Intent load = Audio44480_PlaylistManager.getLoadIntent(context, "Audio44480_playlist.json", 0L);
		if (load != null) {
			// A fresh request code per call keeps this PendingIntent from matching an earlier one,
			// since PendingIntents that differ only in extras are treated as the same.
			PendingIntent intent = PendingIntent.getService(context,
															RequestCode.getNext(),
															load,
															0);
			service.putExtra("org.velreria.app08.extra.PLAYLIST_LOAD_INTENT", intent);
		}

		return service;
	}

	/**
	 * Wraps the load-and-play intent as a service PendingIntent; the download-and-play menu action
	 * hands it to the cache service as its autoplay intent.
	 */
	static PendingIntent getPendingLoadAndPlayIntent(final Context context,
													 final Playlist playlist,
													 final int playerType,
													 final int trackIndex,
													 final String title,
													 final int requestCode,
													 final int flags) {
		Intent intent = getLoadAndPlayServiceIntent(context, playlist, playerType, trackIndex, title);
		if (intent != null) {
			return PendingIntent.getService(context, requestCode, intent, flags);
		}
		return null;
	}
	
	private static String formatCounterString(int milliSeconds) {
		return MathUtils.formatCounterStringFromMillisecs(milliSeconds);
	}

	/**
	 * Each item's id is the row position so onContextItemSelected can find the track again. Audio
	 * mode adds track info; podcast mode offers play, pause, stop, rewind and delete for local,
	 * live or cached items and download or stream choices otherwise; other modes offer the
	 * sound-setting items; share ends either list when enabled.
	 */
	@Override
	public void createContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo, final int position) {
		Playlist playlist = null;

		// Invalid positions return before any header or item is added.
		if (mPlaylist == null || !mPlaylist.isValidTrack(position)) {
			if (BuildConfig.DEBUG) Log.d(TAG, "Playlist is null or position is invalid");
			return;
		} else {
			playlist = mPlaylist;
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				// Set the title:
				menu.setHeaderTitle(item.getTitle());

				if (isInAudioMode()) {
					if (BuildConfig.DEBUG) Log.d(TAG, "In audio mode");
					menu.add(ID_CONTEXT_MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
				}
			} else {
				// Set the title:
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (isInPodcastMode()) {
				if (BuildConfig.DEBUG) Log.d(TAG, "In podcast mode");
				if (mAudioCacheService != null) {
					if (item == null || !item.isStreaming() || item.isShoutcast() || mAudioCacheService.isCached(item.getFile())) {
						// Track is local, live or already downloaded:
						boolean bIsCurrentTrack = (mService != null && playlist.hasSameIds(mService.getPlaylist()) && playlist.isCurrentTrack(position));
						State state = playlist.getPlayerState();
						if (!bIsCurrentTrack || state != State.Playing) {
							menu.add(ID_CONTEXT_MENU_PLAY, position, 0, R.string.audio_context_menu_play);
						}
						if (bIsCurrentTrack) {
							if (state == State.Playing || state == State.Preparing) {
								menu.add(ID_CONTEXT_MENU_PAUSE, position, 0, R.string.audio_context_menu_pause);
							}
							if (state != State.Stopped) {
								menu.add(ID_CONTEXT_MENU_STOP, position, 0, R.string.audio_context_menu_stop);
							}
							if (mService != null) {
								int pos = mService.getCurrentPosition();
								if (pos > 0)
									menu.add(ID_CONTEXT_MENU_REWIND, position, 0, R.string.audio_context_menu_rewind);
							}
						} else {
							// A saved seek position above zero offers rewind even for tracks not
							// loaded in the player.
							if (mAudioCacheService.getSeek(item.getFile()) > 0) {
								menu.add(ID_CONTEXT_MENU_REWIND, position, 0, R.string.audio_context_menu_rewind);
							}
						}
						if (item != null && mAudioCacheService.isCached(item.getFile())) {
							menu.add(ID_CONTEXT_MENU_DELETE, position, 0, R.string.audio_context_menu_delete);
						}
					} else {
						// For remote tracks not yet cached: download-and-play is hidden while
						// already streaming, cancel appears only while downloading, and stream
						// follows canStream.
						if (mDownloadEnabled && canDownload(item.getFile())) {
							boolean bStreaming = (mAudioCacheService.getStatus(item.getFile()) == CacheItem.Status.STREAMING);
							if (!bStreaming) {
								menu.add(ID_CONTEXT_MENU_DOWNLOAD_AND_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
							}
							menu.add(ID_CONTEXT_MENU_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
						}
						if (isDownloading(item.getFile())) {
							menu.add(ID_CONTEXT_MENU_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
						}
						if (canStream(item.getFile())) {
							menu.add(ID_CONTEXT_MENU_STREAM, position, 0, R.string.audio_context_menu_stream);
						}
						boolean bIsCurrentTrack = (mService != null && playlist.hasSameIds(mService.getPlaylist()) && playlist.isCurrentTrack(position));
						if (bIsCurrentTrack && mService.isPlaying()) {
							menu.add(ID_CONTEXT_MENU_PAUSE, position, 0, R.string.audio_context_menu_pause);
						}
						if (bIsCurrentTrack && (mService.isPlaying() || mService.isPaused())) {
							menu.add(ID_CONTEXT_MENU_STOP, position, 0, R.string.audio_context_menu_stop);
							if (mService != null) {
								int pos = mService.getCurrentPosition();
								if (pos > 0)
									menu.add(ID_CONTEXT_MENU_REWIND, position, 0, R.string.audio_context_menu_rewind);
							}
						} else {
							if (mAudioCacheService.getSeek(item.getFile()) > 0) {
								menu.add(ID_CONTEXT_MENU_REWIND, position, 0, R.string.audio_context_menu_rewind);
							}
						}
					}
				}

				if (bContextShareEnabled) {
					menu.add(ID_CONTEXT_MENU_SHARE, position, 0, R.string.audio_context_menu_share);
				}
			} else {
				// isPhone is also true when no TelephonyManager is returned; notification and
				// alarm entries need no phone.
				if (bContextRingtoneEnabled && isPhone())
					menu.add(ID_CONTEXT_MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
				if (bContextNotificationSoundEnabled)
					menu.add(ID_CONTEXT_MENU_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
				if (bContextAlarmSoundEnabled)
					menu.add(ID_CONTEXT_MENU_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
				if (bContextShareEnabled) {
					menu.add(ID_CONTEXT_MENU_SHARE, position, 0, R.string.audio_context_menu_share);
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Items whose id is -1 go to the parent; otherwise the group picks the action and the id
		// is the row position. Unknown groups also go to the parent, and handled ones return true.
		if (item.getItemId() != -1) {
			switch (item.getGroupId()) {
			case ID_CONTEXT_MENU_RINGTONE:
				if (bContextRingtoneEnabled) {
					// Sound-setting actions first need WRITE_SETTINGS approval and then storage
					// permission; both paths store the type and position until the user answers.
					if (canModifySystemSettings())
						requestWriteExternalStoragePermission(REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE, item.getItemId());
					else
						askToModifySystemSettings(REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE, item.getItemId());
				}
				break;

			case ID_CONTEXT_MENU_NOTIFICATION_SOUND:
				if (bContextNotificationSoundEnabled) {
					if (canModifySystemSettings())
						requestWriteExternalStoragePermission(REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION, item.getItemId());
					else
						askToModifySystemSettings(REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION, item.getItemId());
				}
				break;

			case ID_CONTEXT_MENU_ALARM_SOUND:
				if (bContextAlarmSoundEnabled) {
					if (canModifySystemSettings())
						requestWriteExternalStoragePermission(REQUEST_WRITE_EXTERNAL_STORAGE_ALARM, item.getItemId());
					else
						askToModifySystemSettings(REQUEST_WRITE_EXTERNAL_STORAGE_ALARM, item.getItemId());
				}
				break;

			case ID_CONTEXT_MENU_STOP:
				if (mService != null && mPlaylist != null) {
					// Stop, pause and rewind act only when the row is the service's current track;
					// otherwise the selection is consumed with no effect.
					if (mPlaylist.hasSameIds(mService.getPlaylist()) && mPlaylist.isCurrentTrack(item.getItemId())) {
						mService.setPlayerType(mPlayerType);
						mService.setUseAudioCache(isInPodcastMode());
						Intent intent = new Intent(mService.getStopAction(), null, this, mService.getClass());
						startService(intent);
					} else {
						return true;
					}
				}
				break;

			case ID_CONTEXT_MENU_PLAY:
			case ID_CONTEXT_MENU_STREAM:
				playTrack(item.getItemId());
				// Play from the menu is recorded in both analytics channels, the same as row taps
				// and the play button.
				AndromoFirebaseAnalytics.recordEvent(getFirebaseActivityTypeEventName(),
													 "activity_name", getActivityTitleForAnalytics(),
													 "action", "Play");
				AnalyticsUtils.trackUserEvent("Audio", "Play", "Audio44480", null);
				break;

			case ID_CONTEXT_MENU_REWIND:
				if (mService != null && mPlaylist != null) {
					boolean bIsCurrentTrack = mPlaylist.hasSameIds(mService.getPlaylist()) && mPlaylist.isCurrentTrack(item.getItemId());
					boolean bSetSeek = false;
					if (bIsCurrentTrack) {
						mService.setPlayerType(mPlayerType);
						mService.setUseAudioCache(isInPodcastMode());
						// Rewinding the current track seeks the player to 0 and also zeroes its
						// saved seek, so a later resume starts from the beginning; other tracks
						// only have the saved seek cleared.
						mService.seekTo(0);
						bSetSeek = true;
						if (mAudioCacheService != null) {
							mAudioCacheService.setSeek(mPlaylist.getFile(item.getItemId()), 0);
						}
					} else if (mAudioCacheService != null) {
						mAudioCacheService.setSeek(mPlaylist.getFile(item.getItemId()), 0);
						bSetSeek = true;
					}
					if (bSetSeek) {
						// Update list:
						RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
						return true;
					} else {
						return true;
					}
				}
				break;

			case ID_CONTEXT_MENU_TRACK_INFO:
				if (mPlaylist != null) {
					AudioItem audioItem = mPlaylist.getItem(item.getItemId());
					if (audioItem != null) {
						// Track info is fetched when the progress dialog is prepared:
						mGettingTrackInfo = audioItem;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;

			case ID_CONTEXT_MENU_SHARE:
				if (bContextShareEnabled) {
					Intent share = createShareIntent(item.getItemId());
					if (share != null) {
						startActivity(share);
					}
				}
				break;

			case ID_CONTEXT_MENU_DOWNLOAD_AND_PLAY:
				if (mPlaylist != null) {
					AudioItem audioItem = mPlaylist.getItem(item.getItemId());
					if (audioItem != null && audioItem.isStreaming() && !audioItem.getTrackType().isShoutcast()) {
						// The autoplay intent uses player type 0 and flags 0; it goes to the cache
						// service directly when bound, otherwise as the AUTOPLAY_INTENT extra of a
						// DOWNLOAD start intent.
						int requestCode = RequestCode.getNext();
						PendingIntent autoplayIntent = getPendingLoadAndPlayIntent(this,
																				   mPlaylist,
																				   0,
																				   item.getItemId(),
																				   audioItem.getTitle(),
																				   requestCode,
																				   0);

						if (autoplayIntent != null) {
							if (mAudioCacheService != null) {
								mAudioCacheService.downloadAndAddToCache(audioItem.getFile(),
																		 false,
																		 true,
																		 autoplayIntent);
							} else {
								Intent intentDownload = new Intent("org.velreria.app08.AudioCache.action.DOWNLOAD",
																   null,
																   getApplicationContext(),
																   AudioCacheService.class);
								intentDownload.putExtra("org.velreria.app08.extra.FROM_URI", audioItem.getFile());
								intentDownload.putExtra("org.velreria.app08.extra.AUTOPLAY", true);
								intentDownload.putExtra("org.velreria.app08.extra.AUTOPLAY_INTENT", autoplayIntent);
								startService(intentDownload);
							}
						} else {
							Toast.makeText(this,
										   R.string.error_unable_to_start_audio_service,
										   Toast.LENGTH_LONG).show();
							return true;
						}
						AndromoFirebaseAnalytics.recordEvent(getFirebaseActivityTypeEventName(),
															 "activity_name", getActivityTitleForAnalytics(),
															 "action", "Play");
						AnalyticsUtils.trackUserEvent("Audio", "Play", "Audio44480", null);
					}
				}
				break;

			case ID_CONTEXT_MENU_DOWNLOAD:
				if (mPlaylist != null) {
					AudioItem audioItem = mPlaylist.getItem(item.getItemId());
					if (audioItem != null && audioItem.isStreaming() && !audioItem.getTrackType().isShoutcast()) {
						// Plain download uses the bound service when present and otherwise a
						// DOWNLOAD start intent with autoplay off.
						if (mAudioCacheService != null) {
							mAudioCacheService.downloadAndAddToCache(audioItem.getFile(),
																	 false,
																	 false);
						} else {
							Intent intent = new Intent("org.velreria.app08.AudioCache.action.DOWNLOAD",
													   null,
													   getApplicationContext(),
													   AudioCacheService.class);
							intent.putExtra("org.velreria.app08.extra.FROM_URI", audioItem.getFile());
							intent.putExtra("org.velreria.app08.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;

			case ID_CONTEXT_MENU_CANCEL_DOWNLOAD:
				// Cancelling needs the bound cache service; there is no start-intent fallback for
				// it.
				if (mPlaylist != null && mAudioCacheService != null) {
					AudioItem audioItem = mPlaylist.getItem(item.getItemId());
					if (audioItem != null) {
						mAudioCacheService.cancelDownload(audioItem.getFile());
					}
				}
				break;

			case ID_CONTEXT_MENU_PAUSE:
				if (mService != null && mPlaylist != null) {
					if (mPlaylist.hasSameIds(mService.getPlaylist()) && mPlaylist.isCurrentTrack(item.getItemId())) {
						mService.setPlayerType(mPlayerType);
						mService.setUseAudioCache(isInPodcastMode());
						Intent intent = new Intent(mService.getPauseAction(), null, this, mService.getClass());
						startService(intent);
					} else {
						return true;
					}
				}
				break;

			case ID_CONTEXT_MENU_DELETE:
				if (mPlaylist != null) {
					AudioItem audioItem = mPlaylist.getItem(item.getItemId());
					if (audioItem != null) {
						// Deleting uses the bound cache service or falls back to a DELETE start
						// intent.
						if (mAudioCacheService != null) {
							mAudioCacheService.deleteAndRemoveFromCache(audioItem.getFile());
						} else {
							Intent intent = new Intent("org.velreria.app08.AudioCache.action.DELETE",
													   null,
													   getApplicationContext(),
													   AudioCacheService.class);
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
		return super.onContextItemSelected(item);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (BuildConfig.DEBUG) Log.d(TAG, "onCreate() called");

		// Get local broadcast manager:
		localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio44480_activity_title);

		// The control strip is inflated here, before any later lookup of the play, pause, seek bar
		// or time views.
		initializeActivity();

		// The list view must exist before any playlist path below calls initializeList.
		mRecyclerView = (RecyclerView) findViewById(R.id.recycler);
		
		// Use this setting to improve performance if you know that changes in content do not change the layout size of
		// the RecyclerView.
		mRecyclerView.setHasFixedSize(true);
		
		// Use a linear layout manager:
		mLayoutManager = new LinearLayoutManager(this);
		mRecyclerView.setLayoutManager(mLayoutManager);
		
		// Index into the shared activity arrays, used later for the share fallback title.
		if (mActivityIndex == -1) {
			mActivityIndex = ActionBarUtils.getActivityIndexFromClassNamesArray(this, R.array.activity_000_classes);
		}
	
		boolean bShowingTrackInfo = false;
		
		// Restores dialog and progress state; a saved pending fetch also counts as showing track
		// info, which changes the load age below.
		if (savedInstanceState != null) {
			bShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			mShowingTrackInfo = bShowingTrackInfo;
			mLastBad7Html = savedInstanceState.getString("LastBad7Html");
			mGettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
			if (mGettingTrackInfo != null)
				bShowingTrackInfo = true;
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

		// Get autoplay track from intent:
		Intent intent = getIntent();
		if (intent != null) {
			// An AutoPlayTrack extra, for example 2, waits until onServiceConnected or
			// initializeList first finds both the playlist and the bound service.
			int track = intent.getIntExtra("AutoPlayTrack", -1);
			if (track != -1) {
				if (BuildConfig.DEBUG) Log.d(TAG, "Autoplay track = " + track);
				mAutoPlayTrack = track;
				boolean bFromNotification = intent.getBooleanExtra("fromNotification", false);
				if (bFromNotification) {
					if (BuildConfig.DEBUG) Log.d(TAG, "Activity launched from notification");
				}
			}
		}

		// Autoplay of the first track is off:
		mAutoplayFirstTrack = false;

		// Three starts: an expandable playlist is loaded through the manager with the refresh
		// action on, a fixed playlist is built from the arrays now, or, when the manager is
		// already loading or expanding, the activity waits for its broadcast and shows progress if
		// it is expanding.
		if (!Audio44480_PlaylistManager.isLoadingOrExpanding(this)) {
			// Check array resources to see whether the playlist is expandable (contains Android resource strings as filenames):
			mPlaylistIsExpandable = Playlist.arrayContainsExpandableItems(this,
																		  R.array.Audio44480_track_types,
																		  R.array.Audio44480_track_files);
			if (mPlaylistIsExpandable) {
				// Initiate playlist loading:
				mNeedRefreshAction = true;
				// Max age 0 while a track-info dialog is being restored, otherwise the one-day
				// limit.
				loadPlaylist(bShowingTrackInfo ? 0L : MAX_AGE_MILLISECS);
			} else {
				// Build the playlist from array resources:
				mPlaylist = new Playlist.Builder(this)
					.setFolder("Audio44480/playlist_360840_57219_44480")
					.setItems(this 
						, R.array.Audio44480_track_files
						, R.array.Audio44480_track_titles
						, R.array.Audio44480_track_descriptions
						, R.array.Audio44480_track_types
						)
					.setPlaybackMode(getPlaybackMode())
					.setPlaylistMode(getPlaylistMode())
					.setRepeatMode(getRepeatMode())
					.setActivityClassName(getActivityClassNameForPlaylist())
					.build();
				initializeList();
			}
		} else {
			// Check array resources to see whether the playlist is expandable (contains Android resource strings as filenames):
			if (savedInstanceState == null) {
				// After recreation these flags come from the saved state, so they are recomputed
				// only on a fresh start.
				mPlaylistIsExpandable = Playlist.arrayContainsExpandableItems(this,
																			  R.array.Audio44480_track_types,
																			  R.array.Audio44480_track_files);
				mNeedRefreshAction = mPlaylistIsExpandable;
			}
			if (Audio44480_PlaylistManager.isExpanding(this)) {
				startProgress();
			}
		}

		// Hardware volume keys control the music stream:
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Add banner ad:
		AdManager.insertBannerAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), false);

		Display	defaultDisplay = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (defaultDisplay != null) {
			mOriginalRotation = defaultDisplay.getRotation();
		}

		// Use the theme's media control colors:
		setMediaControlColors(-1);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		// The mode chain checks music first, so with the current mode values the music options
		// menu is inflated.
		inflater.inflate(
						 isInMusicMode() ? R.menu.audio_list_options_menu
						 :
						 isInRadioMode() ? R.menu.radio_list_options_menu
						 :
						 isInPodcastMode() ? R.menu.podcast_list_options_menu
						 :
						 R.menu.soundboard_list_options_menu
						 , menu);

		// When enabled, share is forced onto the toolbar with its icon; otherwise it is removed.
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
		
		// Retrieve the refresh item so we can start/stop progress on it:
		if (mNeedRefreshAction) {
			// mRefresh is kept so startProgress can expand it; progress requested before the menu
			// existed starts now.
			mRefresh = menu.findItem(R.id.refresh);
			if (mStartProgressWhenActionReady) {
				if (BuildConfig.DEBUG) Log.d(TAG, "Calling startProgress()");
				startProgress();
			}
		} else {
			// Without a refresh action the item is removed and mRefresh set to null, so progress
			// calls only record their flag.
			mRefresh = null;
			menu.removeItem(R.id.refresh);
		}

		if (BuildConfig.DEBUG) Log.d(TAG, "onCreateOptionsMenu() calling super.onCreateOptionsMenu(); menu is " + menu);
		// Podcast mode always passes true as the third argument; other modes use the global prefs
		// setting.
		return super.onCreateOptionsMenu(inflater, menu, isInPodcastMode() ? true : PreferenceUtils.areGlobalPrefsEnabled());
 	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case DIALOG_TRACK_INFO:
			LayoutInflater inflater = LayoutInflater.from(this);

			// The inflated view is kept in mTrackInfoView so onPrepareDialog and
			// onSaveInstanceState can reach its fields.
			mTrackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			android.support.v7.app.AlertDialog dialog = new android.support.v7.app.AlertDialog.Builder(this)
			.setTitle(R.string.track_info_dialog_title)
			.setView(mTrackInfoView)
			.setPositiveButton(android.R.string.ok,
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// Closing by OK or cancel clears the flag, so onPrepareDialog stops filling
					// the view and the saved state records the dialog as closed.
					mShowingTrackInfo = false;
				}
			}
			)
			.setOnCancelListener(
			new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					mShowingTrackInfo = false;
				}
			}
			)
			.create();
			return dialog;
			
		case DIALOG_GETTING_TRACK_INFO:
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					// Cancelling the progress dialog stops the running metadata task and removes
					// the dialog so it is built fresh next time; with no task running, cancel does
					// nothing more.
					if (mTrackInfoMetadataTask != null) {
						mTrackInfoMetadataTask.cancel(true);
						mTrackInfoMetadataTask = null;
						mGettingTrackInfo = null;
						if (BuildConfig.DEBUG) Log.d(TAG, "Calling removeDialog() due to cancel");
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
			});
			return progressDialog;
			
		default:
			return super.onCreateDialog(id);
		}
	}
	
	@Override
	protected void onDestroy() {
		// The metadata task and blinker are stopped before the service reference is dropped, so
		// neither keeps running for a destroyed activity.
		if (mTrackInfoMetadataTask != null) {
			mTrackInfoMetadataTask.cancel(true);
			mTrackInfoMetadataTask = null;
		}
		mGettingTrackInfo = null;
		
		if (mBlinker != null) {
			mBlinker.stop();
		}
		
		mService = null;
		
		super.onDestroy();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		
		switch (item.getItemId()) {
		case R.id.share:
			Intent share = createShareIntent();
			startActivity(share);
			result = true;
			break;
			
		case R.id.preferences:
			if (BuildConfig.DEBUG) Log.d(TAG, "Starting PodcastPreferences activity");
			if (isInPodcastMode()) {
				Intent prefs = new Intent(this, PodcastPreferences.class);
				startActivity(prefs);
				result = true;
			}
			break;
			
		case R.id.refresh:
			// The list position is saved before the refresh so the rebuilt list can scroll back to
			// it through setListPositionFromPrefs.
			saveListPositionToPrefs();
			expandRemotePlaylistItems();
			AndromoFirebaseAnalytics.recordEvent(getFirebaseActivityTypeEventName(),
												 "activity_name", getActivityTitleForAnalytics(),
												 "action", "Refresh");
			AnalyticsUtils.trackUserEvent("Audio", "Refresh", "Audio44480", null);
			AnalyticsUtils.trackAndromoEvent("Audio", "Refresh", null, null);
			result = true;
			break;

		case R.id.goto_current_track:
			// Opens the current track only in podcast mode and only when the service holds this
			// playlist with a current track; every other case falls through to the
			// no_current_track toast.
			if (mPlaylist != null && mService != null && isInPodcastMode()) {
				boolean sameList = mPlaylist.hasSameIds(mService.getPlaylist());
				int currentTrack = mPlaylist.getCurrentTrack();
				if (sameList && currentTrack != -1) {
					// Go to active track:
					Intent intent = new Intent(this, Audio44480.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("TRACK_INDEX", currentTrack);
					Audio44480_PlaylistManager.setPlaylist(mPlaylist);
					startActivity(intent);
					result = true;
					break;
				}
			}
			Toast.makeText(this,
				   R.string.no_current_track,
				   Toast.LENGTH_LONG).show();
			result = true;
			break;

		case R.id.shuffle_mode_off:
			// Shuffle items leave result false, so the parent handler also sees them after the
			// mode is applied.
			setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, null);
			break;

		case R.id.shuffle_mode_on:
			setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, null);
			break;

		case R.id.repeat_mode_off:
			// Repeat items need a playlist; without one they fall through to the parent handler.
			if (mPlaylist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				result = true;
			}
			break;

		case R.id.repeat_mode_single:
			if (mPlaylist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				result = true;
			}
			break;

		case R.id.repeat_mode_all:
			if (mPlaylist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				result = true;
			}
			break;
			
		case R.id.stop:
			if (mService != null) {
				Intent intent = new Intent(mService.getStopAction(), null, this, mService.getClass());
				startService(intent);
			}
			result = true;
			break;

		default:
			result = false;
			break;
		}

		// Unhandled items go to the parent menu handler, whose answer is returned.
		if (result == false) {
			if (super.onOptionsItemSelected(item))
				return true;
			return false;
		}
		return true;
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		if (BuildConfig.DEBUG) Log.d(TAG, "onPause() called");
		// The list scroll and player state are saved on every pause, and the flag set when the
		// instance is retained is cleared.
		saveListPositionToPrefs();
		mOrientationChanging = false;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		
		if (id == DIALOG_TRACK_INFO) {
			// Each section (artist, album, year, shoutcast, description) hides its heading,
			// divider and text when empty and shows them otherwise; a missing title shows
			// track_has_no_title.
			if (mShowingTrackInfo && mTrackInfoView != null) {
				// Show title:
				TextView title = (TextView)mTrackInfoView.findViewById(R.id.title_text);
				if (title != null)
					title.setText((mTrackInfoTitle != null && mTrackInfoTitle.length() > 0) ? mTrackInfoTitle : getString(R.string.track_has_no_title));
				
				// Show artist:
				View artistHeading = (View)mTrackInfoView.findViewById(R.id.artist_heading);
				View artistLine = (View)mTrackInfoView.findViewById(R.id.artist_line);
				TextView artist = (TextView)mTrackInfoView.findViewById(R.id.artist_text);
				if (mTrackInfoArtist == null || mTrackInfoArtist.length() == 0) {
					if (artistHeading != null)
						artistHeading.setVisibility(View.GONE);
					if (artistLine != null)
						artistLine.setVisibility(View.GONE);
					if (artist != null)
						artist.setVisibility(View.GONE);
				} else {
					if (artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);
					if (artist != null) {
						artist.setText(mTrackInfoArtist);
						artist.setVisibility(View.VISIBLE);
					}
				}
				
				// Show album:
				View albumHeading = (View)mTrackInfoView.findViewById(R.id.album_heading);
				View albumLine = (View)mTrackInfoView.findViewById(R.id.album_line);
				TextView album = (TextView)mTrackInfoView.findViewById(R.id.album_text);
				if (mTrackInfoAlbum == null || mTrackInfoAlbum.length() == 0) {
					if (albumHeading != null)
						albumHeading.setVisibility(View.GONE);
					if (albumLine != null)
						albumLine.setVisibility(View.GONE);
					if (album != null)
						album.setVisibility(View.GONE);
				} else {
					if (albumHeading != null)
						albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null)
						albumLine.setVisibility(View.VISIBLE);
					if (album != null) {
						album.setText(mTrackInfoAlbum);
						album.setVisibility(View.VISIBLE);
					}
				}
				
				// Show year:
				View yearHeading = (View)mTrackInfoView.findViewById(R.id.year_heading);
				View yearLine = (View)mTrackInfoView.findViewById(R.id.year_line);
				TextView year = (TextView)mTrackInfoView.findViewById(R.id.year_text);
				if (mTrackInfoYear == null || mTrackInfoYear.length() == 0) {
					if (yearHeading != null)
						yearHeading.setVisibility(View.GONE);
					if (yearLine != null)
						yearLine.setVisibility(View.GONE);
					if (year != null)
						year.setVisibility(View.GONE);
				} else {
					if (yearHeading != null)
						yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null)
						yearLine.setVisibility(View.VISIBLE);
					if (year != null) {
						year.setText(mTrackInfoYear);
						year.setVisibility(View.VISIBLE);
					}
				}
				
				// Show shoutcast info:
				View shoutcastHeading = (View)mTrackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = (View)mTrackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcast = (TextView)mTrackInfoView.findViewById(R.id.shoutcast_text);
				if (mTrackInfoShoutcast == null || mTrackInfoShoutcast.length() == 0) {
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.GONE);
					if (shoutcast != null)
						shoutcast.setVisibility(View.GONE);
				} else {
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.VISIBLE);
					if (shoutcast != null) {
						shoutcast.setText(mTrackInfoShoutcast);
						shoutcast.setVisibility(View.VISIBLE);
					}
				}
				
				// Show description:
				View descriptionHeading = (View)mTrackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = (View)mTrackInfoView.findViewById(R.id.description_line);
				TextView description = (TextView)mTrackInfoView.findViewById(R.id.description_text);
				if (mTrackInfoDescription == null || mTrackInfoDescription.length() == 0) {
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.GONE);
					if (description != null)
						description.setVisibility(View.GONE);
				} else {
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.VISIBLE);
					if (description != null) {
						description.setText(mTrackInfoDescription);
						description.setVisibility(View.VISIBLE);

						// Need to re-scroll to previous scroll position:
						final ScrollView scrollview = (ScrollView)mTrackInfoView.findViewById(R.id.scrollview);
						if (scrollview != null) {
							// The scroll is posted so it runs after the new text is laid out;
							// ScrollView clamps scrollTo to the content's current height, so
							// scrolling at once could stop short.
							scrollview.post(new Runnable() {
								public void run() {
									scrollview.scrollTo(0, mTrackInfoScrollY);
								}
							});
						}
					}
				}
			}
		} else if (id == DIALOG_GETTING_TRACK_INFO) {
			// Preparing the progress dialog starts the fetch for the remembered item; a null item
			// removes the dialog with an error toast instead.
			getTrackInfo(mGettingTrackInfo);
		}
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (isInMusicMode()) {
			MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
			if (shuffleItem != null) {
				SubMenu subMenu = shuffleItem.getSubMenu();
				if (subMenu != null) {
					// The submenu entries matching the current shuffle and repeat modes are
					// checked each time the menu is prepared.
					MenuItem menuItem = subMenu.findItem(getPlaylistMode() == Playlist.PlaylistMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
					if (menuItem != null)
						menuItem.setChecked(true);
				}
			}
			MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
			if (repeatItem != null) {
				SubMenu subMenu = repeatItem.getSubMenu();
				if (subMenu != null) {
					Playlist.RepeatMode repeatMode = getRepeatMode();
					int repeatItemId = R.id.repeat_mode_off;
					switch (repeatMode) {
					case ONE_TRACK:
						repeatItemId = R.id.repeat_mode_single;
						break;
						
					case ALL_TRACKS:
						repeatItemId = R.id.repeat_mode_all;
						break;
						
					default:
						break;
					}
					MenuItem menuItem = subMenu.findItem(repeatItemId);
					if (menuItem != null)
						menuItem.setChecked(true);
				}
			}
		} else if (isInRadioMode()) {
		
		} else if (isInPodcastMode()) {
			// The go-to-current-track item is visible only when the service holds this playlist
			// and it has a current track.
			MenuItem gotoCurrentTrack = menu.findItem(R.id.goto_current_track);
			if (gotoCurrentTrack != null) {
				boolean enable = false;
				if (mPlaylist != null && mService != null) {
					boolean sameList = mPlaylist.hasSameIds(mService.getPlaylist());
					int currentTrack = mPlaylist.getCurrentTrack();
					if (sameList && currentTrack != -1)
						enable = true;
				}
				gotoCurrentTrack.setVisible(enable);
			}
		} else if (isInSoundBoardMode()) {
			// The soundboard repeat menu has no all-tracks entry; anything but ONE_TRACK checks
			// off.
			MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
			if (repeatItem != null) {
				SubMenu subMenu = repeatItem.getSubMenu();
				if (subMenu != null) {
					Playlist.RepeatMode repeatMode = getRepeatMode();
					int repeatItemId = R.id.repeat_mode_off;
					switch (repeatMode) {
					case ONE_TRACK:
						repeatItemId = R.id.repeat_mode_single;
						break;
						
					default:
						break;
					}
					MenuItem menuItem = subMenu.findItem(repeatItemId);
					if (menuItem != null)
						menuItem.setChecked(true);
				}
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public void onBackPressed() {
		if (BuildConfig.DEBUG) Log.d(TAG, "onBackPressed() called");
		super.onBackPressed();
	}
	
	/**
	 * A playlist is re-expanded or reloaded on restart only for expandable playlists. EXPANDED
	 * triggers a fresh expansion; SAVED triggers a load with a one-day max age.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (mPlaylistIsExpandable) {
			PlaylistManagerStatus status = Audio44480_PlaylistManager.getStatus(this);
			if (status == PlaylistManagerStatus.EXPANDED) {
				if (BuildConfig.DEBUG) Log.d(TAG, "Calling expandRemotePlaylistItems()");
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
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks a configuration change in progress; onPause clears the flag again.
		mOrientationChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
		
		// Only a pending fetch is saved as a Parcelable; onCreate reads it back and treats it as
		// showing track info.
		if (mGettingTrackInfo != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", mGettingTrackInfo);
		}
		savedInstanceState.putString("LastBad7Html", mLastBad7Html);
		savedInstanceState.putBoolean("ShowingTrackInfo", mShowingTrackInfo);
		// The scroll offset is read from the view only while the dialog is up; otherwise no offset
		// is written and onCreate falls back to 0.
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
		savedInstanceState.putBoolean("StartProgressWhenActionReady", mStartProgressWhenActionReady);
		savedInstanceState.putBoolean("NeedRefreshAction", mNeedRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", mPlaylistIsExpandable);
		savedInstanceState.putString("StatusText", mStatusText);
	}

	@Override 
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (BuildConfig.DEBUG) Log.d(TAG, "onStart() called");
		// The default play mode is read again on each start, so changes made in the preferences
		// screen apply on return.
		mDefaultPlayMode = PodcastPreferences.getDefaultPlayMode(this);
		
		// Each start binds to the service, registers the three local receivers and reattaches the
		// seek bar; onStop undoes the binding and registrations.
		bindToAudioService();
		registerAudioServiceReceiver();
		registerSetRingtoneReceiver();
		registerPlaylistManagerReceiver();
		attachSeekBar();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		if (BuildConfig.DEBUG) Log.d(TAG, "onStop() called");

		// Expandable playlists are saved on stop unless the manager reports it is already saving
		// or expanding.
		if (mPlaylistIsExpandable && !Audio44480_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		// The refresh pass is cancelled so it stops between items and its onPostExecute skips the
		// redraw.
		if (mRefreshAudioCacheTask != null) {
			mRefreshAudioCacheTask.cancel(true);
			mRefreshAudioCacheTask = null;
		}
		
		unbindFromAudioService();
		unregisterAudioServiceReceiver();
		unregisterSetRingtoneReceiver();
		unregisterPlaylistManagerReceiver();
		
		// Views are dropped so the next start finds them again.
		mTitle = null;
		mSeekBar = null;
		stopProgress();
	}

	@Override
	public void itemClicked(int position) {
		if (BuildConfig.DEBUG) Log.d(TAG, "itemClicked(" + position + ")");

		// Negative positions are ignored. Podcast mode opens this activity for the track after an
		// interstitial, passing the playlist through the manager's static holder; other modes play
		// the track at once.
		if (position < 0) {
			return;
		}
		
		if (isInPodcastMode()) {
			Intent intent = new Intent(this, Audio44480.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("TRACK_INDEX", position);
			Audio44480_PlaylistManager.setPlaylist(mPlaylist);
			AdManager.showInterstitialAndRun(this, new ActivityLauncher(this, intent));
		} else {
			playTrack(position);
			AndromoFirebaseAnalytics.recordEvent(getFirebaseActivityTypeEventName(),
												 "activity_name", getActivityTitleForAnalytics(),
												 "action", "Play");
			AnalyticsUtils.trackUserEvent("Audio", "Play", "Audio44480", null);
		}
	}
	
	/*
	** Methods for implementation of View.OnClickListener:
	*/
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (BuildConfig.DEBUG) Log.d(TAG, "Play clicked");
				if (mService != null) {
					// Play hands the whole playlist to the service and starts at its current
					// track, or track 0 without a playlist.
					mService.setPlaylist(mPlaylist);
					mService.setPlayerType(mPlayerType);
					Intent intent = new Intent(mService.getPlayAction(), null, this, mService.getClass());
					intent.putExtra("org.velreria.app08.extra.TRACK_INDEX", mPlaylist != null ? mPlaylist.getCurrentTrack() : 0);
					intent.putExtra("org.velreria.app08.extra.PLAYER_TYPE", mPlayerType);
					startService(intent);
					AndromoFirebaseAnalytics.recordEvent(getFirebaseActivityTypeEventName(),
														 "activity_name", getActivityTitleForAnalytics(),
														 "action", "Play");
					AnalyticsUtils.trackUserEvent("Audio", "Play", "Audio44480", null);
				}
			} else if (id == R.id.pause) {
				if (BuildConfig.DEBUG) Log.d(TAG, "Pause clicked");
				if (mService != null) {
					Intent intent = new Intent(mService.getPauseAction(), null, this, mService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (BuildConfig.DEBUG) Log.d(TAG, "Stop clicked");
				if (mService != null) {
					Intent intent = new Intent(mService.getStopAction(), null, this, mService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				// Prev and next go through the service only when it holds this playlist; otherwise
				// they move this playlist's cursor and redraw the list without playing.
				boolean bSamePlaylist = isSamePlaylist();
				if (bSamePlaylist) {
					Intent intent = new Intent(mService.getRewindAction(), null, this, mService.getClass());
					startService(intent);
				} else if (mPlaylist != null) {
					mPlaylist.goToPreviousTrack();
					RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this,
								   R.string.error_no_playlist,
								   Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				boolean bSamePlaylist = isSamePlaylist();
				if (bSamePlaylist) {
					Intent intent = new Intent(mService.getSkipAction(), null, this, mService.getClass());
					startService(intent);
				} else if (mPlaylist != null) {
					mPlaylist.advanceToNextTrack(Playlist.AdvanceType.MANUAL);
					RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this,
								R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				Playlist.PlaylistMode newPlaylistMode;
				// The shuffle button toggles between SEQUENTIAL and SHUFFLE and toasts the new
				// state.
				if (getPlaylistMode() == Playlist.PlaylistMode.SEQUENTIAL) {
					newPlaylistMode = Playlist.PlaylistMode.SHUFFLE;
					String statusText = getString(R.string.audio_shuffle_is_on);
					setPlaylistMode(newPlaylistMode, statusText);
				} else {
					newPlaylistMode = Playlist.PlaylistMode.SEQUENTIAL;
					String statusText = getString(R.string.audio_shuffle_is_off);
					setPlaylistMode(newPlaylistMode, statusText);
				}
			} else if (id == R.id.indicator_repeat) {
				// The repeat button steps through the repeat modes in cycleRepeatMode.
				cycleRepeatMode();
			}
		}
	}
	
	/**
	 * Each request code maps to its ringtone type passed to setAsRingtone: an alarm request sets
	 * RingtoneManager.TYPE_ALARM. The stored type and position are cleared afterwards for every
	 * request code, including ones handled by super.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE:
			// Only a grant in the first result slot counts; an empty result array, as when the
			// request is interrupted, sets nothing.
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
		
		// Clear permission request type and position:
		mPermissionRequestType = -1;
		mPermissionRequestPosition = -1;
	}
	
	private Playlist.RepeatMode getRepeatMode() {
		// Order: fixed OFF for radio and podcast, then prefs, then the playlist, then the service.
		// Prefs default to OFF when the key is missing, so with a preferences file the later
		// fallbacks are not reached.
		if (isInRadioMode() || isInPodcastMode()) {
			// Radio and podcast modes never repeat:
			return Playlist.RepeatMode.OFF;
		}
		
		// For all other modes, get repeat mode set by user:
		Playlist.RepeatMode repeatMode = getRepeatModeFromPrefs();
		if (repeatMode == null) {
			// Use value from current playlist:
			if (mPlaylist != null)
				repeatMode = mPlaylist.getRepeatMode();
			else if (mService != null)
				repeatMode = mService.getRepeatMode();
			else
				repeatMode = Playlist.RepeatMode.OFF;
		}
		return repeatMode;
	}

	private Playlist.PlaylistMode getPlaylistMode() {
		Playlist.PlaylistMode playlistMode;
		
		// For music mode, get playlist mode set by user:
		if (isInMusicMode())
			playlistMode = getPlaylistModeFromPrefs();
		else
			playlistMode = Playlist.PlaylistMode.SEQUENTIAL;
		if (playlistMode == null) {
			// Use value from current playlist:
			if (mPlaylist != null)
				playlistMode = mPlaylist.getPlaylistMode();
			else if (mService != null)
				playlistMode = mService.getPlaylistMode();
			else
				playlistMode = Playlist.PlaylistMode.SEQUENTIAL;
		}
		if (BuildConfig.DEBUG) Log.d(TAG, "getPlaylistMode() returning " + playlistMode);
		return playlistMode;
	}
	
	private Playlist.PlaybackMode getPlaybackMode() {
		if (isInAudioMode()) {
			return Playlist.PlaybackMode.AUTOMATIC;
		} else {
			return Playlist.PlaybackMode.MANUAL;
		}
	}
	
	private void initializeActivity() {
		// Inflates the music controls stub in audio mode, then wires every control button found to
		// onClick; buttons absent from the layout are skipped.
		if (isInAudioMode()) {
			ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
			if (stub != null) {
				stub.setLayoutResource(R.layout.music_controls);
				// With NO_ID the inflated view keeps the id from its own layout instead of taking
				// one from the stub.
				stub.setInflatedId(View.NO_ID);
				if (stub.inflate() == null) {
					stub.setVisibility(View.GONE);
				}
			}
		}

		// Set click listeners for buttons:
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
		
		ImageButton button = null;
		button = (ImageButton)findViewById(R.id.prev);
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
	
	private void initializeIndicators() {
		setShuffleIndicator(getPlaylistMode());
		setRepeatIndicator(getRepeatMode());
	}

	/**
	 * Creates the adapter on the first call, otherwise swaps in the current playlist (and the
	 * cache service in podcast mode), restores the scroll position, then runs any pending autoplay
	 * once a service is bound. It returns early when nothing is pending, leaving
	 * mAutoplayFirstTrack unchanged.
	 */
	private void initializeList() {
		if (mRecyclerView == null) {
			if (BuildConfig.DEBUG) Log.d(TAG, "mRecyclerView is null");
			return;
		}

		if (mRecyclerView.getAdapter() == null) {
			// Create and set our list item adapter:
			if (BuildConfig.DEBUG) Log.d(TAG, "mRecyclerView.getAdapter() returns null; creating adapter");
			if (isInPodcastMode()) {
				mRecyclerView.setAdapter(new PodcastAdapter(this, this, this, mPlaylist, mAudioCacheService, R.layout.audio_list_row_audio44480));
			} else {
				mRecyclerView.setAdapter(new AudioAdapter(this, this, this, mPlaylist, R.layout.audio_list_row_audio44480));
			}
		} else {
			if (isInPodcastMode()) {
				PodcastAdapter adapter = (PodcastAdapter) mRecyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(mPlaylist);
					if (mAudioCacheService != null)
						adapter.setAudioCache(mAudioCacheService);
				}
			} else {
				AudioAdapter adapter = (AudioAdapter) mRecyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(mPlaylist);
				}
			}
		}
		
		setListPositionFromPrefs();
		
		// Autoplay follows the same rule as onServiceConnected: play only when the service is
		// stopped, or paused on another playlist.
		if (mPlaylist != null && mService != null) {
			if (mAutoPlayTrack >= 0) {
				Playlist servicePlaylist = mService.getPlaylist();
				boolean bSamePlaylist = mPlaylist.hasSameIds(servicePlaylist);
				if (mService.isStopped() || (mService.isPaused() && !bSamePlaylist)) {
					if (BuildConfig.DEBUG) Log.d(TAG, "Auto-playing track " + mAutoPlayTrack);
					playTrack(mAutoPlayTrack);
				}
				mAutoPlayTrack = -1;
			} else if (mAutoplayFirstTrack) {
				Playlist servicePlaylist = mService.getPlaylist();
				boolean bSamePlaylist = mPlaylist.hasSameIds(servicePlaylist);
				if (mService.isStopped() || (mService.isPaused() && !bSamePlaylist)) {
					if (BuildConfig.DEBUG) Log.d(TAG, "Auto-playing first track");
					playTrack(0);
				}
			} else
				return;

			mAutoplayFirstTrack = false;
		}
	}

	/**
	 * The mode methods return constants; with these values the activity runs as an audio music
	 * player, and the radio, podcast and soundboard branches elsewhere are not taken.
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
	
	private SharedPreferences getPreferences() {
		// Picks the audio or soundboard file by mode; getPreferences(MODE_PRIVATE) with an
		// argument is the platform's per-activity file, a different one from this.
		return getSharedPreferences(isInAudioMode()
									?
									AUDIO_PREFS_NAME
									:
									SOUNDBOARD_PREFS_NAME, 0);
	}
	
	private void setListPositionFromPrefs() {
		// The scroll index comes from the platform's per-activity preferences, not from the mode
		// file that holds shuffle and repeat.
		SharedPreferences settings = getPreferences(MODE_PRIVATE);
		if (settings != null) {
			int index = settings.getInt("listIndex", 0);
			if (BuildConfig.DEBUG) Log.d(TAG, "setListPositionFromPrefs() called; index = " + index);
			if (mLayoutManager != null)
				mLayoutManager.scrollToPosition(index);
		}
	}
	
	private void saveListPositionToPrefs() {
		if (mLayoutManager != null) {
			// Saves the first fully visible row, or 0 when none is fully visible, plus the
			// playlist's player state and current track; commit writes synchronously.
			int index = mLayoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1) {
				index = 0;
			}
			if (BuildConfig.DEBUG) Log.d(TAG, "saveListPositionToPrefs() called; index = " + index);
			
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
	
	private Playlist.PlaylistMode getPlaylistModeFromPrefs() {
		SharedPreferences settings = getPreferences();
		if (settings != null) {
			// A missing key defaults to SEQUENTIAL; a stored name that is not an enum value makes
			// valueOf throw.
			String modeString = settings.getString(PLAYLIST_MODE, Playlist.PlaylistMode.SEQUENTIAL.name());
			if (BuildConfig.DEBUG) {
				Log.d(TAG, "getPlaylistModeFromPrefs(): modeString = " + modeString);
			}
			return Playlist.PlaylistMode.valueOf(modeString);
		}
		return null;
	}
	
	private Playlist.RepeatMode getRepeatModeFromPrefs() {
		SharedPreferences settings = getPreferences();
		if (settings != null) {
			// A missing key defaults to OFF, so this returns null only when no preferences object
			// is available.
			String modeString = settings.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name());
			if (BuildConfig.DEBUG) {
				Log.d(TAG, "getRepeatModeFromPrefs(): modeString = " + modeString);
			}
			return Playlist.RepeatMode.valueOf(modeString);
		}
		return null;
	}
	
	private void setPlaylistMode(Playlist.PlaylistMode playlistMode, String statusText) {
		// Music mode applies the mode to both playlists; for SHUFFLE the service list copies this
		// list's new order when copySequence succeeds and otherwise shuffles on its own. Radio
		// mode only stores the mode and toasts.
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
					// Copy shuffle sequence from mPlaylist if possible:
					if (mPlaylist == null || !servicePlaylist.copySequence(mPlaylist)) {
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
			Playlist servicePlaylist = null;
			if (mService != null) {
				servicePlaylist = mService.getPlaylist();
			}
			if (servicePlaylist != null) {
				servicePlaylist.setPlaylistMode(playlistMode);
			}
			savePlaylistModeToPrefs(playlistMode);
			if (statusText != null && statusText.length() > 0) {
				statusToast(statusText);
			}
		}
	}

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String statusText) {
		// The mode goes to the service first, then the playlist, then the indicator and prefs; a
		// null or empty status text skips the toast.
		if (mService != null) {
			if (BuildConfig.DEBUG) Log.d(TAG, "setRepeatMode(): calling mService.setRepeatMode(" + repeatMode + ")");
			mService.setRepeatMode(repeatMode);
		}
		if (mPlaylist != null) {
			if (BuildConfig.DEBUG) Log.d(TAG, "setRepeatMode(): calling mPlaylist.setRepeatMode(" + repeatMode + ")");
			mPlaylist.setRepeatMode(repeatMode);
		}
		setRepeatIndicator(repeatMode);
		saveRepeatModeToPrefs(repeatMode);
		if (statusText != null && statusText.length() > 0) {
			statusToast(statusText);
		}
	}

	/**
	 * Shows the text briefly; null or empty text does nothing.
	 */
	private void statusToast(String statusText) {
		if (statusText != null && statusText.length() > 0) {
			// Reuse a single toast so consecutive messages replace each other:
			if (mToast == null) {
				mToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (mToast != null) {
				mToast.setText(statusText);
				mToast.show();
			}
		}
	}
	
	/**
	 * Shuffle on tints with the primary control color; shuffle off resets the icon and tints with
	 * the disabled color.
	 */
	private void setShuffleIndicator(Playlist.PlaylistMode playlistMode) {
		ImageButton shuffleView = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleView != null) {
			int color = mediaControlsColorDisabled;
			switch (playlistMode) {
			case SEQUENTIAL:
				color = mediaControlsColorDisabled;
				shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				break;
				
			case SHUFFLE:
				color = mediaControlsColor;
				break;
				
			default:
				color = mediaControlsColorDisabled;
				shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleView.setColorFilter(color, Mode.SRC_IN);
				return;
			}
			shuffleView.setColorFilter(color, Mode.SRC_IN);
		}
	}
	
	private void setRepeatIndicator(Playlist.RepeatMode repeatMode) {
		// ONE_TRACK switches to the repeat-one icon; ONE_TRACK and ALL_TRACKS tint with the
		// primary color, OFF with the disabled color.
		ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			int color = mediaControlsColorDisabled;
			switch (repeatMode) {
			case OFF:
				repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				color = mediaControlsColorDisabled;
				break;
				
			case ONE_TRACK:
				repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				color = mediaControlsColor;
				break;
				
			case ALL_TRACKS:
				repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
			    repeatView.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
				color = mediaControlsColor;
				break;
				
			default:
				repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				color = mediaControlsColorDisabled;
				repeatView.setColorFilter(color, Mode.SRC_IN);
				return;
			}
			repeatView.setColorFilter(color, Mode.SRC_IN);
		}
	}

	private void registerAudioServiceReceiver() {
		// Registers once through LocalBroadcastManager, so only broadcasts sent within this
		// process reach it; a null field marks it as unregistered.
		if (mAudioServiceReceiver == null) {
			// Create the receiver for AudioService broadcasts:
			IntentFilter localFilter = new IntentFilter("org.velreria.app08.broadcast.STATE_CHANGED");
			localFilter.addAction("org.velreria.app08.broadcast.NOW_PLAYING_TEXT_CHANGED");
			localFilter.addAction("org.velreria.app08.broadcast.POSITION_CHANGED");
			localFilter.addAction("org.velreria.app08.broadcast.TRACK_CHANGED");
			localFilter.addAction("org.velreria.app08.broadcast.ERROR");
			localFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			mAudioServiceReceiver = new AudioServiceReceiver();
			if (mAudioServiceReceiver != null) {
				// Register with local broadcast manager:
				localBroadcastManager.registerReceiver(mAudioServiceReceiver, localFilter);
				if (BuildConfig.DEBUG) Log.d(TAG, "registerAudioServiceReceiver(): registered receiver with local broadcast manager");
			}
		}
	}

	private void unregisterAudioServiceReceiver() {
		if (mAudioServiceReceiver != null) {
			// Unregister with local broadcast manager:
			localBroadcastManager.unregisterReceiver(mAudioServiceReceiver);
			if (BuildConfig.DEBUG) Log.d(TAG, "unregisterAudioServiceReceiver(): unregister receiver with local broadcast manager");
			mAudioServiceReceiver = null;
		}
	}

	private void registerAudioCacheServiceReceiver() {
		// Same pattern for cache broadcasts; the null field allows a later register after
		// unregistering.
		if (mAudioCacheServiceReceiver == null) {
			IntentFilter localFilter = new IntentFilter("org.velreria.app08.AudioCache.broadcast.DOWNLOADED");
			localFilter.addAction("org.velreria.app08.AudioCache.broadcast.STATUS_CHANGE");
			localFilter.addAction("org.velreria.app08.AudioCache.broadcast.ALREADY_IN_CACHE");
			localFilter.addAction("org.velreria.app08.AudioCache.broadcast.DELETED");
			localFilter.addAction("org.velreria.app08.AudioCache.broadcast.LOADED");
			localFilter.addAction("org.velreria.app08.AudioCache.broadcast.CANCELLED");
			localFilter.addAction("org.velreria.app08.AudioCache.broadcast.ERROR");
			localFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			mAudioCacheServiceReceiver = new AudioCacheServiceReceiver();
			if (mAudioCacheServiceReceiver != null) {
				// Register with local broadcast manager:
				localBroadcastManager.registerReceiver(mAudioCacheServiceReceiver, localFilter);
				if (BuildConfig.DEBUG) Log.d(TAG, "registerAudioCacheServiceReceiver(): registered receiver with local broadcast manager");
			}
		}
	}

	private void unregisterAudioCacheServiceReceiver() {
		if (mAudioCacheServiceReceiver != null) {
			// Unregister with local broadcast manager:
			localBroadcastManager.unregisterReceiver(mAudioCacheServiceReceiver);
			if (BuildConfig.DEBUG) Log.d(TAG, "unregisterAudioCacheServiceReceiver(): unregister receiver with local broadcast manager");
			mAudioCacheServiceReceiver = null;
		}
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	
	@Override
	protected void onToolbarSwatchReady(int titleBarColor, int accentColor) {
		setMediaControlsBackgroundColor(titleBarColor);
		setMediaControlColors(accentColor);
	}
	
	private void setMediaControlsBackgroundColor(int titleBarColor) {
		// A white title bar color is ignored, so the strip keeps its layout background.
		if (titleBarColor != Color.WHITE) {
			mediaControlsBackgroundColor = titleBarColor;
			LinearLayout mediaControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (mediaControlsLayout != null) {
				mediaControlsLayout.setBackgroundColor(mediaControlsBackgroundColor);
			}
		}
	}
    
	/**
	 * Color.WHITE equals -1 as an int, so the -1 passed from onCreate takes the theme branch and
	 * reads the toolbar theme's text color; any other value is the tint itself. The disabled tint
	 * is derived from it, and shuffle and repeat start in the disabled tint until their indicators
	 * are redrawn.
	 */
	private void setMediaControlColors(int primaryControlsColor) {
		if (primaryControlsColor == Color.WHITE) {
			// There should be a style item defining the primary controls color:
			int toolbarTheme = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				Context themedContext = ThemeUtils.getThemedContext(this, toolbarTheme);
				mediaControlsColor = ThemeUtils.getTextColorPrimary(themedContext);
			}
		} else {
			mediaControlsColor = primaryControlsColor;
		}
		
		mediaControlsColorDisabled = mediaControlsColor;
		int toolbarTheme = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			Context themedContext = ThemeUtils.getThemedContext(this, toolbarTheme);
			mediaControlsColorDisabled = ThemeUtils.getDisabledColor(themedContext, mediaControlsColor);
		}
		
		ImageView view = (ImageView) findViewById(R.id.play);
		if (view != null) {
			view.setColorFilter(mediaControlsColor, Mode.SRC_IN);
		}
		view = (ImageView) findViewById(R.id.pause);
		if (view != null) {
			view.setColorFilter(mediaControlsColor, Mode.SRC_IN);
		}
		TextView text = (TextView) findViewById(R.id.track_title);
		if (text != null) {
			text.setTextColor(mediaControlsColor);
		}
		text = (TextView) findViewById(R.id.time_current);
		if (text != null) {
			text.setTextColor(mediaControlsColor);
		}
		view = (ImageView) findViewById(R.id.prev);
		if (view != null) {
			view.setColorFilter(mediaControlsColor, Mode.SRC_IN);
		}
		view = (ImageView) findViewById(R.id.next);
		if (view != null) {
			view.setColorFilter(mediaControlsColor, Mode.SRC_IN);
		}
		view = (ImageView) findViewById(R.id.indicator_shuffle);
		if (view != null) {
			view.setColorFilter(mediaControlsColorDisabled, Mode.SRC_IN);
		}
		view = (ImageView) findViewById(R.id.indicator_repeat);
		if (view != null) {
			view.setColorFilter(mediaControlsColorDisabled, Mode.SRC_IN);
		}
		text = (TextView) findViewById(R.id.time_total);
		if (text != null) {
			text.setTextColor(mediaControlsColor);
		}
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.insertBannerAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), false);
	}

	private String getFirebaseActivityTypeEventName() {
		return "Audio".toLowerCase() + "_event";
	}
	
	private String getActivityClassNameForPlaylist() {
		String className = getClass().getName();
		if (isInPodcastMode()) {
			className = "org.velreria.app08.Audio44480";
		}
		return className;
	}

	private Class<?> getPlayActivityClass() {
		Class<?> playActivityClass = Audio44480.class;
		if (isInPodcastMode()) {
			try {
				playActivityClass = Class.forName("org.velreria.app08.Audio44480");
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
		}
		return playActivityClass;
	}

	/*
	** Methods for supporting permissions in Marshmallow (API 23) or later:
	*/
	private static final int REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE = 1;
	private static final int REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION = 2;
	private static final int REQUEST_WRITE_EXTERNAL_STORAGE_ALARM = 3;

	/**
	 * Stores type and position, then either asks for storage permission, after a rationale dialog
	 * when the platform suggests one, or, if already granted, sets the sound at once and clears
	 * the stored pair. The request code is the type, so onRequestPermissionsResult can pick the
	 * sound kind.
	 */
	private void requestWriteExternalStoragePermission(final int requestType, final int position) {
		if (BuildConfig.DEBUG) Log.d(TAG, "requestWriteExternalStoragePermission() called");
		
		mPermissionRequestType = requestType;
		mPermissionRequestPosition = position;
		
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				if (BuildConfig.DEBUG) Log.d(TAG, "shouldShowRequestPermissionRationale() returns true");
				
				showMessageOKCancel(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Audio44480.this,
                                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        mPermissionRequestType);
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                    // User cancelled the dialog
									mPermissionRequestType = -1;
									mPermissionRequestPosition = -1;
                                    break;

                                default:
									mPermissionRequestType = -1;
									mPermissionRequestPosition = -1;
                                    break;
                                }
                            }
                        }
                    ,
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
							mPermissionRequestType = -1;
							mPermissionRequestPosition = -1;
                        }
                    }
                );
            } else {
                if (BuildConfig.DEBUG) Log.d(TAG, "shouldShowRequestPermissionRationale() returns false");
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, mPermissionRequestType);
            }
        } else {
			// Permission has already been granted, so just do what we were planning to do:
			if (BuildConfig.DEBUG) Log.d(TAG, "Permission has already been granted; just do what we were planning to do");
			// Types map to RingtoneManager kinds: 1 to TYPE_RINGTONE, 2 to TYPE_NOTIFICATION, and
			// 3 to TYPE_ALARM, whose value is 4.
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
	 * Explains the need, then opens the system write-settings screen for this package; the result
	 * returns to onActivityResult under SYSTEM_SETTINGS_WRITE_REQUEST, which resumes the storage
	 * request. Dismissing clears the stored type and position.
	 */
	private void askToModifySystemSettings(final int requestType, final int position) {
		if (BuildConfig.DEBUG) Log.d(TAG, "askToModifySystemSettings() called");
		
		mPermissionRequestType = requestType;
		mPermissionRequestPosition = position;
		
		showMessageOKCancel(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:org.velreria.app08"));
						startActivityForResult(intent, SYSTEM_SETTINGS_WRITE_REQUEST);
						break;
                                
					case DialogInterface.BUTTON_NEGATIVE:
						// User cancelled the dialog
						mPermissionRequestType = -1;
						mPermissionRequestPosition = -1;
						break;
                                
					default:
						mPermissionRequestType = -1;
						mPermissionRequestPosition = -1;
						break;
                    }
                }
            }
            ,
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
					mPermissionRequestType = -1;
					mPermissionRequestPosition = -1;
                }
            }
		);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// On return from the settings screen, granted approval continues with the stored type and
		// position, and refusal clears them; super runs for every request code.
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
		
		super.onActivityResult(requestCode, resultCode, data);
	}

	private boolean isPhone() {
		// True unless the device reports PHONE_TYPE_NONE; a missing TelephonyManager also counts
		// as a phone.
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	// Ringtone types: 1 = ringtone, 2 = notification sound, 4 = alarm sound
	private void setAsRingtone(int position, int ringtoneType) {
		// Needs mounted external storage; otherwise the toast names the sound kind through
		// getRingtoneTypeAsString.
		if (isExternalStorageWriteable()) {
			Playlist playlist = null;
			AudioItem item = null;
			if (mPlaylist != null) {
				playlist = mPlaylist;
				if (playlist.isValidTrack(position)) {
					item = playlist.getItem(position);
				}
				if (item != null) {
					// Live streams cannot become sounds; ringtones also need a phone, while
					// notification and alarm kinds pass on any device.
					if (item.getTrackType().isShoutcast()) {
						Toast.makeText(this,
									   getString(R.string.unable_to_set_live_stream, getRingtoneTypeAsString(ringtoneType)),
									   Toast.LENGTH_LONG).show();
					} else if (isPhone() || ringtoneType != 1) {
						if (BuildConfig.DEBUG) Log.d(TAG, "Setting ringtone; using startService()");
						// The work runs in SetRingtoneService; it gets the item, the playlist
						// folder and the kind, and reports back through the ringtone receiver.
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("org.velreria.app08.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("org.velreria.app08.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
						intent.putExtra("org.velreria.app08.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					} else {
						Toast.makeText(this,
									   R.string.unable_to_set_ringtone_on_wifi,
									   Toast.LENGTH_LONG).show();
					}
				} else {
					if (BuildConfig.DEBUG) Log.d(TAG, "Audio is null for item at position " + position);
					Toast.makeText(this,
								   R.string.error_could_not_get_selected_item,
								   Toast.LENGTH_LONG).show();
				}
			} else {
				if (BuildConfig.DEBUG) Log.d(TAG, "Playlist is null");
				Toast.makeText(this,
							   R.string.error_no_playlist,
							   Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this,
						   getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeAsString(ringtoneType)),
						   Toast.LENGTH_LONG).show();
		}
	}

	private String getRingtoneTypeAsString(int ringtoneType) {
		int resId = 0;
		switch (ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE: resId = R.string.ringtone; break;
		case RingtoneManager.TYPE_NOTIFICATION: resId = R.string.notification_sound; break;
		case RingtoneManager.TYPE_ALARM: resId = R.string.alarm_sound; break;
		// Only the ringtone, notification and alarm types are valid.
		default: throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(resId);
	}

	/**
	 * Clears the fetch state at once, then on the main thread swaps the progress dialog for the
	 * info dialog filled from the SevenData result.
	 */
	private void showShoutcastTrackInfo(final AudioItem audioItem, final SevenData data) {
		if (BuildConfig.DEBUG) Log.d(TAG, "showShoutcastTrackInfo() called");
		mTrackInfoMetadataTask = null;
		mGettingTrackInfo = null;
		if (mHandler != null) {
			mHandler.post(new Runnable() {
				public void run() {
					if (BuildConfig.DEBUG) Log.d(TAG, "Calling removeDialog()");
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					setTrackInfoFromSevenData(audioItem, data);
					mTrackInfoScrollY = 0;
					mShowingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					// The analytics label records whether this file was still allowed by
					// canTry7Html.
					AnalyticsUtils.trackAndromoEvent("Audio", "Show Track Info", canTry7Html(audioItem.getFile()) ? "Valid 7.html" : "Invalid 7.html", null);
				}
			});
		}
	}

	/**
	 * With data, the title gains the current song after a blank line and the shoutcast section
	 * lists status, listener counts, peak, maximum and bitrate; with null or the empty item only
	 * title and description remain. Example: title Radio and song Tune give Radio, two line
	 * separators, then Tune.
	 */
	private void setTrackInfoFromSevenData(AudioItem item, SevenData data) {
		if (data != null && data != SevenData.emptyItem()) {
			String newline = System.getProperty("line.separator");
			
			mTrackInfoTitle = (data.getSongTitle().length() > 0) ? item.getTitle() + newline + newline + data.getSongTitle() : item.getTitle();
			mTrackInfoArtist = "";
			mTrackInfoAlbum = "";
			mTrackInfoYear = "";
			StringBuilder builder = new StringBuilder();
			builder.append(getString((data.getStreamStatus() != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline));
			builder.append(newline);
			int currentListeners = data.getCurrentListeners();
			int uniqueListeners = data.getUniqueListeners();
			builder.append(getString(R.string.metadata_current_listeners, currentListeners, uniqueListeners));
			builder.append(newline);
			int peakListeners = data.getPeakListeners();
			builder.append(getString(R.string.metadata_peak_listeners, peakListeners));
			builder.append(newline);
			int maxListeners = data.getMaxListeners();
			builder.append(getString(R.string.metadata_max_listeners, maxListeners));
			builder.append(newline);
			int bitrate = data.getBitrate();
			builder.append(getString(R.string.metadata_bitrate, bitrate));
			
			mTrackInfoShoutcast = builder.toString();
			mTrackInfoDescription = item.getDescription();
		} else {
			mTrackInfoTitle = item.getTitle();
			mTrackInfoShoutcast = "";
			mTrackInfoArtist = "";
			mTrackInfoAlbum = "";
			mTrackInfoYear = "";
			mTrackInfoDescription = item.getDescription();
		}
	}

	private void startTimeBlink() {
		if (mBlinker != null) {
			mBlinker.start();
		}
	}
	
	private void stopTimeBlink() {
		// Blinking stops only once the time view exists, and stopping always leaves the counter
		// visible.
		if (mBlinker != null && mTimeCurrent != null) {
			mBlinker.stop();
			mTimeCurrent.setVisibility(View.VISIBLE);
		}
	}
	
	private void updatePlayPauseMediaButtons(boolean playing) {
		// A playing service on another playlist still shows play here, since play must restart
		// this list.
		playing = playing && isSamePlaylist();
		if (mPlayButton == null) {
			mPlayButton = (ImageButton) findViewById(R.id.play);
		}
		if (mPlayButton != null) {
			mPlayButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		}
		if (mPauseButton == null) {
			mPauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (mPauseButton != null) {
			mPauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
		}
	}

	private boolean isSamePlaylist() {
		// Compares playlist ids, so a service list with the same ids counts as this playlist even
		// when it is a different object; false without a service or a playlist.
		if (mService != null && mPlaylist != null) {
			Playlist servicePlaylist = mService.getPlaylist();
			return mPlaylist.hasSameIds(servicePlaylist);
		}
		return false;
	}
	
	private void stopSeekBar() {
		// Resets the bar and counter to zero, finding the bar again if onStop cleared it.
		if (mSeekBar == null) {
			mSeekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (mSeekBar != null) {
			mSeekBar.setProgress(0);
		}
		setTimeCurrent(INITIAL_COUNTER_STRING);
	}

	private void startProgress() {
		// Expands the refresh action when it exists; otherwise the flag makes onCreateOptionsMenu
		// start progress once the action is ready.
		if (mRefresh != null) {
			// Show progress on the refresh action:
			MenuItemCompat.expandActionView(mRefresh);
			mStartProgressWhenActionReady = false;
		} else {
			if (BuildConfig.DEBUG) Log.d(TAG, "mRefresh is null; setting mStartProgressWhenActionReady to true");
			// Action is not yet created; we should start progress when the action is ready:
			mStartProgressWhenActionReady = true;
		}
	}
	
	private void stopProgress() {
		if (mRefresh != null) {
			// Stop progress on the refresh action:
			MenuItemCompat.collapseActionView(mRefresh);
		}
		// The pending request is cleared even when no action exists.
		mStartProgressWhenActionReady = false;
	}
	
	private void setStatusText(String text) {
		mStatusText = text;
		if (mTitle == null)
			mTitle = (TextView)findViewById(R.id.track_title);
		if (mTitle != null) {
			mTitle.setText(text);
		}
	}
	
	private void setTimeCurrent(String timeString) {
		if (mTimeCurrent == null) {
			mTimeCurrent = (TextView)findViewById(R.id.time_current);
		}
		if (mTimeCurrent != null) {
			mTimeCurrent.setText(timeString);
		}
	}
	
	private void setTimeTotal(String timeString) {
		if (mTimeTotal == null) {
			mTimeTotal = (TextView)findViewById(R.id.time_total);
		}
		if (mTimeTotal != null) {
			mTimeTotal.setText(timeString);
		}
	}

	/**
	 * Shoutcast items query SevenTask unless their URL failed before, assets are read through an
	 * AssetFileDescriptor, and other files go to MediaMetadataTask; each path ends by replacing
	 * the progress dialog with the info dialog. A null item removes the progress dialog with a
	 * toast.
	 */
	private void getTrackInfo(final AudioItem audioItem) {
		if (audioItem != null) {
			if (audioItem.getTrackType().isShoutcast()) {
				if (canTry7Html(audioItem.getFile())) {
					mGettingTrackInfo = audioItem;
					SevenTask.Listener listener = new SevenTask.Listener() {
						@Override
						public void onCompleted(SevenData data) {
							showShoutcastTrackInfo(audioItem, data);
						}
								
						@Override
						public void onError(String url, int statusCode) {
							// Only a missing or malformed response marks the URL as bad; other
							// errors leave it eligible for later requests.
							switch (statusCode) {
							case SevenTask.ERROR_NO_SEVEN_HTML:
							case SevenTask.ERROR_BAD_SPEC:
								mLastBad7Html = url;
								break;
										
							default:
								break;
							}
						}
					};
					SevenTask task = new SevenTask(listener);
					mTrackInfoMetadataTask = task;
					task.execute(audioItem.getFile());
				} else {
					showShoutcastTrackInfo(audioItem, SevenData.emptyItem());
				}
			} else {
				mGettingTrackInfo = audioItem;
				MediaMetadataTaskCompletedListener listener = new MediaMetadataTaskCompletedListener() {
					@Override
					public void onCompleted(MediaMetadata metadata) {
						// Metadata fields fall back to empty strings when the task returns null,
						// which hides those sections in the dialog.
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
						AnalyticsUtils.trackAndromoEvent("Audio", "Show Track Info", "MediaMetadata", null);
					}
				};
				if (audioItem.isAsset()) {
					AssetMediaMetadataTask task = new AssetMediaMetadataTask(listener);
					mTrackInfoMetadataTask = task;
					try {
						String file = audioItem.getFile();
						// Asset paths are relative to the playlist folder when it has one; folder
						// F and file a.mp3 give F/a.mp3.
						String folder = mPlaylist.getFolder();
						if (folder != null && !"".equals(folder)) {
							file = folder + "/" + file;
						}
						task.execute(getAssets().openFd(file));
					} catch (IOException e) {
						if (BuildConfig.DEBUG) Log.e(TAG, "Exception getting metadata for audio track:");
						e.printStackTrace();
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
									AnalyticsUtils.trackAndromoEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)", null);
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
			if (mHandler != null) {
				mHandler.post(new Runnable() {
					public void run() {
						if (BuildConfig.DEBUG) Log.d(TAG, "mHandler.post(): Calling removeDialog()");
						removeDialog(DIALOG_GETTING_TRACK_INFO);
						Toast.makeText(Audio44480.this,
									   R.string.unable_to_get_track_info,
									   Toast.LENGTH_LONG).show();
					}
				});
			}
			AnalyticsUtils.trackAndromoEvent("Audio", "Show Track Info", "Error (AudioItem null)", null);
		}
	}
	
	/**
	 * The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the age limit goes along as an
	 * extra.
	 */
	private void loadPlaylist(long maxAgeMillisecs) {
		// Ask the playlist manager intent service to load the saved playlist:
		Intent intent = new Intent("org.velreria.app08.Audio44480.PlaylistManager.action.LOAD", null, this, Audio44480_PlaylistManager.class);

		intent.putExtra("org.velreria.app08.PlaylistManager.extra.FILENAME", "Audio44480_playlist.json");
		intent.putExtra("org.velreria.app08.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		startService(intent);
	}

	/**
	 * False for a null file and for the one URL that last failed; only one failed URL is
	 * remembered.
	 */
	private boolean canTry7Html(String file) {
		return file != null && !file.equals(mLastBad7Html);
	}

	/**
	 * The playlist goes through the manager's static holder, so it is set right before the SAVE
	 * intent starts.
	 */
	private void savePlaylist() {
		// Call the playlist manager intent service save method:
		Intent intent = new Intent("org.velreria.app08.Audio44480.PlaylistManager.action.SAVE", null, this, Audio44480_PlaylistManager.class);

		intent.putExtra("org.velreria.app08.PlaylistManager.extra.FILENAME", "Audio44480_playlist.json");
		Audio44480_PlaylistManager.setPlaylist(mPlaylist);
		startService(intent);
	}

	/**
	 * Each call starts a new pass; the field keeps only the latest one for onStop to cancel.
	 */
	private void refreshAudioCache() {
		if (BuildConfig.DEBUG) Log.d(TAG, "refreshAudioCache() called");
		mRefreshAudioCacheTask = new RefreshAudioCacheTask();
		if (mRefreshAudioCacheTask != null) {
			mRefreshAudioCacheTask.execute();
		}
	}

	/**
	 * OK and Cancel share one click listener that switches on the button; dismissing with back
	 * goes to the cancel listener.
	 */
	private void showMessageOKCancel(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, onClickListener)
            .setNegativeButton(android.R.string.cancel, onClickListener)
			.setOnCancelListener(onCancelListener)
            .create()
            .show();
    }

	/**
	 * Marks the track current, takes its item from the adapter and, when a service reference
	 * exists, sends a PLAY start intent with the index. An unbound activity also binds with that
	 * intent so onServiceConnected attaches the UI, while a bound one reattaches the seek bar now;
	 * no item or no service plays nothing.
	 */
	private void playTrack(int position) {
		// Set currently playing track; try to start the service with new action and extras:
		if (mPlaylist != null) {
			mPlaylist.setCurrentTrack(position);
		}
		AudioItem audioItem = null;
		if (isInPodcastMode()) {
			PodcastAdapter adapter = (PodcastAdapter) mRecyclerView.getAdapter();
			audioItem = (adapter == null) ? null : (AudioItem) adapter.getItem(position);
		} else {
			AudioAdapter adapter = (AudioAdapter) mRecyclerView.getAdapter();
			audioItem = (adapter == null) ? null : (AudioItem) adapter.getItem(position);
		}
		if (audioItem != null) {
			if (mService != null) {
				mService.setPlaylist(mPlaylist);
				mService.setPlayerType(mPlayerType);
				mService.setUseAudioCache(isInPodcastMode());
				Intent intent = new Intent(mService.getPlayAction(), null, this, mService.getClass());
				intent.putExtra("org.velreria.app08.extra.TRACK_INDEX", position);
				if (isInPodcastMode() && mAudioCacheService != null) {
					int seek = mAudioCacheService.getSeek(audioItem.getFile());
					// A saved seek of 0 is sent too; only negative values are left out.
					if (seek >= 0) {
						intent.putExtra("org.velreria.app08.extra.SEEK_TO", seek);
					}
				}
				startService(intent);
				// Reset title so it is looked up again:
				mTitle = null;
				if (!mBound) {
					// Initiate binding to service now...
					mBinding = true;
					bindService(intent, mConnection, BIND_AUTO_CREATE);
				} else {
					// Make sure seek bar is active:
					attachSeekBar();
				}
			}
		}
	}

	private void registerSetRingtoneReceiver() {
		// Registered once per start with a null check, so repeated onStart calls do not stack
		// receivers.
		if (mSetRingtoneReceiver == null) {
			if (BuildConfig.DEBUG) Log.d(TAG, "Creating local SetRingtoneReceiver");
			// Create the receiver for SetRingtoneService broadcasts:
			IntentFilter localFilter = new IntentFilter("org.velreria.app08.SetRingtoneService.RINGTONE_SET");
			localFilter.addAction("org.velreria.app08.SetRingtoneService.ERROR");
			localFilter.addCategory(Intent.CATEGORY_DEFAULT);

			mSetRingtoneReceiver = new SetRingtoneReceiver();
			if (mSetRingtoneReceiver != null) {
				// Register with local broadcast manager:
				localBroadcastManager.registerReceiver(mSetRingtoneReceiver, localFilter);
				if (BuildConfig.DEBUG) Log.d(TAG, "registerSetRingtoneReceiver(): registered receiver with local broadcast manager");
			}
		}
	}

	private void unregisterSetRingtoneReceiver() {
		if (mSetRingtoneReceiver != null) {
			if (BuildConfig.DEBUG) Log.d(TAG, "Unregistering local SetRingtoneReceiver");
			// Unregister with local broadcast manager:
			localBroadcastManager.unregisterReceiver(mSetRingtoneReceiver);
			if (BuildConfig.DEBUG) Log.d(TAG, "unregisterSetRingtoneReceiver(): unregister receiver with local broadcast manager");
			mSetRingtoneReceiver = null;
		}
	}
	
	private void unbindFromAudioCache() {
		// Unbinds only when connected; a bind still in flight keeps its flag.
		if (mBoundToCache) {
			unbindService(mAudioCacheConnection);
			mBoundToCache = false;
			mBindingToCache = false;
			mAudioCacheService = null;
		}
	}
	
	private void unbindFromAudioService() {
		// Unbinds when connected or mid-bind, because the connection is registered from the moment
		// bindService is called.
		if (mBound || mBinding) {
			unbindService(mConnection);
			mBound = false;
			mBinding = false;
		}
	}

	private void unregisterPlaylistManagerReceiver() {
		if (mPlaylistManagerReceiver != null) {
			if (BuildConfig.DEBUG) Log.d(TAG, "Unregistering local PlaylistManagerReceiver");
			// Unregister with local broadcast manager:
			localBroadcastManager.unregisterReceiver(mPlaylistManagerReceiver);
			if (BuildConfig.DEBUG) Log.d(TAG, "unregisterPlaylistManagerReceiver(): unregister receiver with local broadcast manager");
			mPlaylistManagerReceiver = null;
		}
	}
	
	private void registerPlaylistManagerReceiver() {
		// Listens for the five manager broadcasts handled by PlaylistManagerReceiver; a null field
		// marks it as unregistered.
		if (mPlaylistManagerReceiver == null) {
			if (BuildConfig.DEBUG) Log.d(TAG, "Creating local PlaylistManagerReceiver");
			// We need to create the playlist manager status receiver object:
			IntentFilter localFilter = new IntentFilter("org.velreria.app08.Audio44480.PlaylistManager.broadcast.PLAYLIST_LOADED");
			localFilter.addAction("org.velreria.app08.Audio44480.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			localFilter.addAction("org.velreria.app08.Audio44480.PlaylistManager.broadcast.PLAYLIST_SAVED");
			localFilter.addAction("org.velreria.app08.Audio44480.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			localFilter.addAction("org.velreria.app08.Audio44480.PlaylistManager.broadcast.ERROR");
			localFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			mPlaylistManagerReceiver = new PlaylistManagerReceiver();
			if (mPlaylistManagerReceiver != null) {
				// Register with local broadcast manager:
				localBroadcastManager.registerReceiver(mPlaylistManagerReceiver, localFilter);
				if (BuildConfig.DEBUG) Log.d(TAG, "registerPlaylistManagerReceiver(): registered receiver with local broadcast manager");
			}
		}
	}
	
	/**
	 * Does nothing without a service or playlist, or when the service holds a different playlist;
	 * otherwise the service ends up holding this playlist with the activity's player type.
	 */
	private void synchronizeWithService(Playlist playlist) {
		if (mService != null && playlist != null) {
			Playlist servicePlaylist = mService.getPlaylist();
			if (servicePlaylist != null) {
				if (BuildConfig.DEBUG) Log.d(TAG, "synchronizeWithService(): playlist size = " + playlist.size() + ", service playlist size = " + servicePlaylist.size());
				Playlist.logOutGuts(playlist, servicePlaylist);
				
				// The comparison is against mPlaylist rather than the parameter; every shown
				// caller passes mPlaylist. When the ids differ it returns early, so the service
				// keeps its own list; otherwise the player state is copied from the service and
				// the service is then handed this playlist.
				if (!servicePlaylist.equalsIgnorePlayerState(mPlaylist)) {
					// Only synchronize current track if the playlists represent the same tracks:
					if (servicePlaylist.hasSameIds(playlist)) {
						// The service's current index is trusted only if its item has the same
						// file as what the service is actually playing; otherwise the playing item
						// is looked up here, first as an item and then by file. Example: service
						// index 4 holds a.mp3 but b.mp3 plays and sits at index 6 here, so 6
						// becomes current.
						int currentTrack = servicePlaylist.getCurrentTrack();
						if (currentTrack == -1 || !AudioItem.haveSameFile(servicePlaylist.getItem(currentTrack), mService.getCurrentItem())) {
							AudioItem currentItem = mService.getCurrentItem();
							if (currentItem != null) {
								// Synchronize current track:
								currentTrack = playlist.find(currentItem);
								if (currentTrack == -1) {
									currentTrack = playlist.findByFile(currentItem.getFile());
								}
							} else {
								currentTrack = -1;
							}
						}
						// A lookup result that isValidTrack rejects leaves the current track
						// unchanged.
						if (playlist.isValidTrack(currentTrack)) {
							playlist.setCurrentTrack(currentTrack);
						}
					} else {
						return;
					}
				}
				// Player state is copied from the service even when the lists already matched
				// apart from state.
				playlist.setPlayerState(mService.getState());
			} else {
				if (BuildConfig.DEBUG) Log.d(TAG, "synchronizeWithService(): mService.getPlaylist() is null");
			}
			// Also reached when the service had no playlist, which hands it this one with the
			// activity's player type.
			mService.setPlaylist(playlist);
			mService.setPlayerType(mPlayerType);
		}
	}

	/**
	 * Request code for the write-settings screen; it differs from the storage request codes 1 to 3
	 * handled in onRequestPermissionsResult.
	 */
	private static final int SYSTEM_SETTINGS_WRITE_REQUEST = 50;
}
