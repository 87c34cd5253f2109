package org.velreria.app08;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import java.io.IOException;
import java.util.Map;

public class AudioService extends Service implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnInfoListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnSeekCompleteListener,
        AudioFocusable {

    //region Constants
    // The tag we put on debug messages
    private static final String TAG = "AudioService";

    // These are the Intent actions that we are prepared to handle.
    public static final String ACTION_PLAY = "org.velreria.app08.audio.action.PLAY";
    public static final String ACTION_PAUSE = "org.velreria.app08.audio.action.PAUSE";
    public static final String ACTION_PAUSE_IF_PLAYING = "org.velreria.app08.audio.action.PAUSE_IF_PLAYING";
    public static final String ACTION_PLAY_IF_PAUSED = "org.velreria.app08.audio.action.PLAY_IF_PAUSED";
    public static final String ACTION_STOP = "org.velreria.app08.audio.action.STOP";
    public static final String ACTION_SKIP = "org.velreria.app08.audio.action.SKIP";
    public static final String ACTION_REWIND = "org.velreria.app08.audio.action.REWIND";
    public static final String ACTION_URL = "org.velreria.app08.audio.action.URL";
    public static final String ACTION_START = "org.velreria.app08.audio.action.START";

    // The volume we set the media player to when we lose audio focus, but are allowed to reduce
    // the volume instead of stopping playback.
    private final float DUCK_VOLUME = 0.1f;

    // Broadcast changed to indicate state of Playlist. Extras are playerType, state, and currentItem.
    public static final String BROADCAST_STATE_CHANGED = "org.velreria.app08.broadcast.STATE_CHANGED";

    // Broadcast changed to indicate current track. Extra is trackIndex.
    public static final String BROADCAST_TRACK_CHANGED = "org.velreria.app08.broadcast.TRACK_CHANGED";

    // Broadcast changed to indicate current position changed. Extras are seekPos and filePlayed.
    public static final String BROADCAST_POSITION_CHANGED = "org.velreria.app08.broadcast.POSITION_CHANGED";

    // Broadcast changed to indicate error. Extras are errorMessage.
    public static final String BROADCAST_ERROR = "org.velreria.app08.broadcast.ERROR";

    // Broadcast changed to indicate that "now playing" text has changed. Extras are nowPlayingText.
    public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "org.velreria.app08.broadcast.NOW_PLAYING_TEXT_CHANGED";

    // Extras that may be included in startService Intents
    public static final String TITLE = "org.velreria.app08.extra.TITLE";

    public static final String DESCRIPTION = "org.velreria.app08.extra.DESCRIPTION";

    public static final String PLAYLIST_ID = "org.velreria.app08.extra.PLAYLIST_ID";

    public static final String TRACK_INDEX = "org.velreria.app08.extra.TRACK_INDEX";

    public static final String SEEK_TO = "org.velreria.app08.extra.SEEK_TO";

    public static final String AUDIO_ITEM = "org.velreria.app08.extra.AUDIO_ITEM";

    public static final String PLAYLIST_MANAGER_PREFIX = "org.velreria.app08.extra.PLAYLIST_MANAGER_PREFIX";

    public static final String PLAYLIST_LOAD_INTENT = "org.velreria.app08.extra.PLAYLIST_LOAD_INTENT";

    public static final String IGNORE_PAUSE_IF_STOPPED = "org.velreria.app08.extra.IGNORE_PAUSE_IF_STOPPED";

    // Extras that are sent with Intents that broadcast playlist changes
    public static final String STATE = "org.velreria.app08.extra.STATE";

    public static final String PLAYER_TYPE = "org.velreria.app08.extra.PLAYER_TYPE";

    public static final String CURRENT_ITEM = "org.velreria.app08.extra.CURRENT_ITEM";

    public static final String NOW_PLAYING_TEXT = "org.velreria.app08.extra.NOW_PLAYING_TEXT";

    public static final String SEEK_POSITION = "org.velreria.app08.extra.SEEK_POSITION";

    public static final String FILE = "org.velreria.app08.extra.FILE";

    // Extras that are sent with Intents that broadcast errors
    public static final String ERROR_MESSAGE = "org.velreria.app08.extra.ERROR_MESSAGE";

    // ID of the notification channel used for playback.
    private final String CHANNEL_ID = "audio_playback";

    // Intervals between queries for a stream's metadata
    private static long ICY_METADATA_INTERVAL_MILLISECS_CONSTRAINED = 20000;    // 20 seconds

    private static long ICY_METADATA_INTERVAL_MILLISECS_UNCONSTRAINED = 10000;  // 10 seconds

    private static long ICY_METADATA_INTERVAL_MILLISECS_CONSTRAINED_EMPTY = 60000;  // 60 seconds

    private static long ICY_METADATA_INTERVAL_MILLISECS_UNCONSTRAINED_EMPTY = 30000;    // 30 seconds

    /**
     * Consecutive empty Icy results allowed before polling stops, on a constrained network.
     */
    private static int MAX_CONSECUTIVE_EMPTY_METADATAS_CONSTRAINED = 3;

    private static int MAX_CONSECUTIVE_EMPTY_METADATAS_UNCONSTRAINED = 9;

    // Constants for the 7.HTML task
    private static long SEVENTASK_INTERVAL_MILLISECS_CONSTRAINED = 1000 * 15;     // 15 seconds

    private static long SEVENTASK_INTERVAL_MILLISECS_UNCONSTRAINED = 1000 * 10;   // 10 seconds

    // Threshold for rewinding to the begin of current track instead of the previous track.
    // If player position is over this threshold when Rewind button is pressed,
    // position returns to 0 for the current track.  If player position is less than this
    // threshold when Rewind button is pressed, current track advances to the previous track
    // in the Playlist.
    private final static int REWIND_THRESHOLD = 2500;    // 2500 ms = 2.5 seconds

    // Cache for storing Playlists loaded by the AudioService instance, keyed by playlist ID.
    private static Map<String, Playlist> loadedPlaylists = null;
    //endregion

    //region Properties
    // indicates the state our service:
    enum State {
        Stopped,    // media player is stopped and not prepared to play
        Preparing,  // media player is preparing...
        Playing,    // playback active (media player ready!). (but the media player may actually be
        // paused in this state if we don't have audio focus. But we stay in this state
        // so that we know we have to resume playback once we get focus back)
        Paused      // playback paused (media player ready!)
    }

    // Current state of our service
    protected State mState = State.Stopped;

    public State getState() {
        return mState;  // Return state
    }

    // indicates the audio focus:
    enum AudioFocus {
        NoFocusNoDuck,    // we don't have audio focus, and can't duck
        NoFocusCanDuck,   // we don't have focus, but can play at а low volume ("ducking")
        Focused           // we have full audio focus
    }

    // Current audio focus of our service
    protected AudioFocus mAudioFocus = AudioFocus.NoFocusNoDuck;

    // Helper that requests and abandons audio focus
    protected AudioFocusHelper mAudioFocusHelper = null;

    // AudioAttributes instance.
    protected AudioAttributes mPlaybackAttributes = null;

    // AudioFocusRequest instance.
    protected AudioFocusRequest mFocusRequest = null;

    // Wi-Fi lock that we hold when streaming files from the internet, in order to prevent the
    // device from shutting off the Wi-Fi radio.
    private WifiManager.WifiLock mWifiLock;

    // notification we use to inform the user that we're in the foreground
    private NotificationCompat.Builder mNotificationBuilder;

    private NotificationManager mNotificationManager;

    // our media player
    protected MediaPlayerWrapper mPlayer = null;

    // whether we should show the ticker text in our notification
    private boolean mShowTickerText = false;

    // Playlist of AudioItem objects being played
    protected Playlist mPlaylist;

    // ID of the Playlist currently being played
    private String mCurrentPlaylistId;

    // The current item in the Playlist
    private AudioItem mCurrentItem;

    // The current track in the Playlist
    private int mCurrentTrack;

    // The type of player to use for playing audio
    private int mPlayerType;

    /**
     * Play request kept until the requested Playlist is loaded or the cache service is bound. It
     * is cleared once processed or when loading fails.
     */
    private Intent mPendingPlayIntent;

    // Indicates if preparing and playing audio items will use the AudioCacheService
    private boolean mUseAudioCache;

    // Indicates if we are currently bound to the AudioCacheService.
    private boolean mBoundToCache;

    // Indicates if we are currently binding to the AudioCacheService.
    private boolean mBindingToCache;

    // The AudioCacheService
    private AudioCacheService mAudioCacheService;

    // Prefix of Intent Actions used to communicate with the PlaylistManager.
    // Used to register a PlaylistMangerReceiver.
    private String mPlaylistManagerPrefix;

    // Handles intent messages that the PlaylistManager sends in response to messages we send.
    private PlaylistManagerReceiver mPlaylistManagerReceiver;

    // Sends local broadcasts
    private LocalBroadcastManager localBroadcastManager;

    // Handles scheduling of tasks
    private final Handler mHandler = new Handler();

    // Inner class instance of SevenTaskListener
    private SevenTask.Listener mSevenTaskListener = new SevenTask.Listener() {
        @Override
        public void onCompleted(SevenData sevenData) {
            removeSevenTaskStarter();

            // No 7.html data: fall back to reading Icy metadata for the same spec, and stop trying
            // 7.html for this round. The empty item is compared by reference.
            if (null == sevenData || sevenData == SevenData.emptyItem()) {
                if (null != mSevenTask) {
                    startIcyMetadataTask(mSevenTask.getSpec());
                    mSevenTask = null;
                }
            } else {
                String title = sevenData.getSongTitle();

                // 7.html answered but gave no song title. Fall back to Icy metadata, the same as
                // when there is no data.
                if (null == title || "".equals(title)) {
                    // Could not get a title from 7.html.
                    // Try to start IcyMetadataTask.
                    if (null != mSevenTask) {
                        startIcyMetadataTask(mSevenTask.getSpec());
                        mSevenTask = null;
                    }
                } else {
                    // Replace the item only when the title really changed, so the notification and
                    // the now-playing broadcast are not repeated for the same song.
                    if ((null == mCurrentItem) || !title.equals(mCurrentItem.getTitle())) {
                        mCurrentItem = new AudioItem.Builder(mCurrentItem).setTitle(title).build();
                        updateNotification(getSongTitle());
                        broadcastNowPlayingTextChanged();
                    }

                    mSevenTask = null;

                    // Keep polling 7.html every 15 s on a constrained network, or every 10 s
                    // otherwise. This stops once the spec has been recorded as failing.
                    if (canTry7Html(mCurrentItem.getFile())) {
                        long interval = NetUtils.isNetworkConstrained(AudioService.this) ? SEVENTASK_INTERVAL_MILLISECS_CONSTRAINED : SEVENTASK_INTERVAL_MILLISECS_UNCONSTRAINED;

                        registerSevenTaskStarter(mCurrentItem.getFile(), interval);
                    }
                }
            }
        }

        // For error types -3 and -1, remember the spec so that 7.html is not tried again for it.
        // Other error types are ignored.
        @Override
        public void onError(String spec, int errorType) {
            // Only error types -3 and -1 mark the spec as bad and cancel the scheduled retry. Any
            // other error leaves polling as it was.
            switch (errorType) {
                case -3:
                case -1:
                    mLastBad7Html = spec;
                    removeSevenTaskStarter();
                    break;      // Ignore others
            }
        }
    };

    // Listener for IcyMetadataTask.
    private IcyMetadataTask.OnCompletedListener mIcyMetadataListener = new IcyMetadataTask.OnCompletedListener() {
        @Override
        public void onCompleted(String title, String fallbackTitle) {
            boolean constrained = NetUtils.isNetworkConstrained(AudioService.this);
            long nextTime = constrained ? ICY_METADATA_INTERVAL_MILLISECS_CONSTRAINED : ICY_METADATA_INTERVAL_MILLISECS_UNCONSTRAINED;

            // Lower bound for the polling delay after a non-empty title. With the current
            // constants it is 20000 ms when constrained and 10000 ms when not.
            if (nextTime < 10000) {
                nextTime = 10000;
            }

            // An empty or "unspecified" title counts as empty metadata, even when the fallback
            // title is used for display.
            if (null == title || "".equals(title) || "unspecified".equalsIgnoreCase(title)) {
                if ((null != fallbackTitle) && !"".equals(fallbackTitle) && !"unspecified".equalsIgnoreCase(fallbackTitle)) {
                    if ((null == mCurrentItem) || !fallbackTitle.equals(mCurrentItem.getTitle())) {
                        mCurrentItem = new AudioItem.Builder(mCurrentItem).setTitle(fallbackTitle).build();
                        updateNotification(getSongTitle());
                        broadcastNowPlayingTextChanged();
                    }
                }

                ++mEmptyMetadataCounter;

                // After an empty or "unspecified" title, poll less often: 60000 ms when
                // constrained, 30000 ms when not, capped at 60000 ms.
                nextTime = constrained ? ICY_METADATA_INTERVAL_MILLISECS_CONSTRAINED_EMPTY : ICY_METADATA_INTERVAL_MILLISECS_UNCONSTRAINED_EMPTY;

                if (nextTime > 60000) {
                    nextTime = 60000;
                }
            } else {
                if ((null == mCurrentItem) || !title.equals(mCurrentItem.getTitle())) {
                    mCurrentItem = new AudioItem.Builder(mCurrentItem).setTitle(title).build();
                    updateNotification(getSongTitle());
                    broadcastNowPlayingTextChanged();
                }

                mEmptyMetadataCounter = 0;
            }

            // Drop any pending starter before registering the next one, so only one delayed Icy
            // query is queued.
            removeIcyMetadataTaskStarter();

            int maxEmptyMetadataCount = constrained ? MAX_CONSECUTIVE_EMPTY_METADATAS_CONSTRAINED : MAX_CONSECUTIVE_EMPTY_METADATAS_UNCONSTRAINED;

            // Polling stops after too many consecutive empty results: 3 when constrained, 9 when
            // not. For example, 9 empty results at 30 s each end polling after about 4.5 minutes
            // plus task time. A non-empty title resets the counter.
            if (mEmptyMetadataCounter < maxEmptyMetadataCount) {
                registerIcyMetadataTaskStarter(mCurrentItem.getFile(), nextTime);
            }

            // Clearing the task lets the scheduled starter run a new task. startIcyMetadataTask()
            // does nothing while a task for the same spec is still set.
            mIcyMetadataTask = null;
        }
    };

    // Number of consecutive times that IcyMetadataTask has returned empty metadata
    private int mEmptyMetadataCounter;

    // A task we can run to read the metadata for a media file.
    private CancellableTask mMediaMetadataTask;

    // A task we can run to read the metadata for a stream.
    private IcyMetadataTask mIcyMetadataTask;

    // The last spec passed to the IcyMetadataTask.  Used to detect changes.
    private String mIcyMetadataTaskLastSpec;

    // Runnable that sets up a delayed start of mIcyMetadataTask.
    private Runnable mIcyMetadataTaskStarter;

    /**
     * Set when playback is paused because audio focus was lost while playing, so that
     * playback resumes when the player is started again.
     */
    private boolean mLostFocusWhilePlaying;


    // Last spec for which reading the 7.html data failed.
    private volatile String mLastBad7Html;

    // Task that reads metadata from 7.html.
    private SevenTask mSevenTask;

    // Runnable that sets up a delayed start of mSevenTask.
    private Runnable mSevenTaskStarter;

    // The file that is currently being played.
    private String mFileBeingPlayed;

    // The file that is currently being prepared.
    private String mFileBeingPrepared;

    // Used to delay re-prepare and re-start after an error or an IllegalStateException occurs.
    private Runnable mRetryRunnable = new Runnable() {
        @Override
        public void run() {
            playCurrentItem();
        }
    };

    // We retry the preparation if the playback is interrupted by an error.
    private boolean mRetryingAfterError;

    // We retry the preparation if an IllegalStateException occurs.
    private boolean mRetryingAfterIllegalState;

    // Whether the current item is streamed.
    private boolean mIsStreaming;

    // The location in MS of how far into the current track WE want to seek.
    private int mSeekTo = -1;

    // The location in MS of how far into the current track the media player is seeking.
    private int mSeekingTo = -1;

    // Helper method that determines if we are using an Asset as our data source.
    public boolean isAssetDataSource() {
        if (null != mPlayer) {
            return mPlayer.isAssetDataSource();
        }

        return false;
    }

    // Helper method that determines if we are using data from files outside the control of
    // the app or system.
    public boolean isExternalDataSource() {
        if (null != mPlayer) {
            return mPlayer.isExternalDataSource();
        }

        return false;
    }

    // Helper method that determines if we are using a remote audio file as our data source.
    public boolean isRemoteDataSource() {
        if (null != mPlayer) {
            return mPlayer.isRemoteDataSource();
        }

        return false;
    }

    // Helper method that determines if the playlist or its current item differs from what we are playing.
    private boolean playlistHasChanged() {
        boolean result = false;

        if (null != mPlaylist) {
            if (null != mCurrentItem) {
                AudioItem audioItem = mPlaylist.getCurrentItem();

                // A different Playlist ID only counts when one has been recorded. A null
                // mCurrentPlaylistId falls back to comparing items.
                if ((null != mCurrentPlaylistId && !mCurrentPlaylistId.equals(mPlaylist.getPlaylistId())) || !mCurrentItem.equals(audioItem)) {
                    result = true;
                }
            }
        }

        return result;
    }

    // ServiceConnection instance
    private ServiceConnection mAudioCacheConnection = new ServiceConnection() {
        private static final String TAG = "mAudioCacheConnection";

        // Set the AudioCacheService and start playing what we were asked to, if necessary
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // We've bound to the AudioCacheService, cast the IBinder and get the service instance
            LocalBinder binder = (LocalBinder) service;

            mAudioCacheService = (AudioCacheService) binder.getService();
            mBoundToCache = true;

            // The pending request is processed here only if it names the Playlist already set.
            // Otherwise PlaylistManagerReceiver still handles it.
            if (null != mPendingPlayIntent) {
                if (null != mPlaylist) {
                    String intentPlaylistId = mPendingPlayIntent.getStringExtra(PLAYLIST_ID);

                    if (null != intentPlaylistId) {
                        if (intentPlaylistId.equals(mPlaylist.getPlaylistId())) {
                            processPlayRequest(mPendingPlayIntent);
                            mPendingPlayIntent = null;
                        }
                    }
                }
            }
        }

        //Clear the mBoundToCache flag and the AudioCacheService
        @Override
        public void onServiceDisconnected(ComponentName name) {
            mBoundToCache = false;
            mAudioCacheService = null;
        }
    };
    //endregion

    //region Public AudioService methods

    /**
     * Set the Playlist. Set player state of the Playlist.
     *
     * @param playlist The newly-loaded Playlist
     */
    void setPlaylist(Playlist playlist) {
        // A Playlist with different IDs replaces the current one only after playback has stopped
        // and the player and focus are released. Matching IDs keep playback going.
        if ((null != mPlaylist) && !mPlaylist.hasSameIds(playlist)) {
            setState(AudioService.State.Stopped);
            relaxResources(true, true);
            giveUpAudioFocus();
        }

        // The new Playlist takes over the current player state.
        mPlaylist = playlist;

        if (null != mPlaylist) {
            mPlaylist.setPlayerState(mState);
        }
    }

    /**
     * Gets the Playlist.
     *
     * @return The Playlist
     */
    Playlist getPlaylist() {
        return mPlaylist;
    }

    // Get a Playlist from the cache of loaded Playlists.
    static Playlist getLoadedPlaylist(String playlistId) {
        if (null != loadedPlaylists) {
            return loadedPlaylists.get(playlistId);
        }

        return null;
    }

    // Add a Playlist to the cache of loaded Playlists.
    static void putLoadedPlaylist(Playlist playlist) {
        if (null != playlist) {
            String playlistId = playlist.getPlaylistId();

            if (null != playlistId) {
                if (null == loadedPlaylists) {
                    // The cache is static and shared by every AudioService instance. It is created
                    // on first use.
                    loadedPlaylists = MapUtils.newHashMapForExpectedSize(8);
                }

                loadedPlaylists.put(playlistId, playlist);
            }
        }
    }

    // Remove a Playlist from the cache of loaded Playlists.
    static void removeLoadedPlaylist(String playlistId) {
        if (null != loadedPlaylists) {
            loadedPlaylists.remove(playlistId);

            // An empty cache is dropped, so the next put creates a new map.
            if (loadedPlaylists.isEmpty()) {
                loadedPlaylists = null;
            }
        }
    }

    // Replace a Playlist in the cache of loaded Playlists, if it is already there.
    static void replaceLoadedPlaylist(Playlist playlist) {
        if ((null != playlist) && (null != loadedPlaylists)) {
            String playlistId = playlist.getPlaylistId();

            // Only replaces an existing entry. A Playlist not yet cached is not added.
            if ((null != playlistId) && loadedPlaylists.containsKey(playlistId)) {
                loadedPlaylists.put(playlistId, playlist);
            }
        }
    }

    /**
     * Broadcast an Intent with the current state of the player.
     */
    void broadcastStateChange(State newState) {
        Intent stateIntent = new Intent();

        stateIntent.setAction(BROADCAST_STATE_CHANGED);
        stateIntent.addCategory(Intent.CATEGORY_DEFAULT);
        stateIntent.putExtra(STATE, newState.name());
        stateIntent.putExtra(PLAYER_TYPE, getPlayerType());
        stateIntent.putExtra(CURRENT_ITEM, mCurrentItem);

        localBroadcastManager.sendBroadcast(stateIntent);
    }

    /**
     * Returns the text describing what is playing now.
     */
    String getNowPlayingText() {
        String result;

        if ((null == mCurrentItem) || (null == mCurrentItem.getFile()) || "".equals(mCurrentItem.getFile())) {
            result = getString(R.string.no_track);
        } else {
            String titleString = mCurrentItem.getTitle();

            if ((null == titleString) || "".equals(titleString)) {
                titleString = mCurrentItem.getFile();
            }

            // Player type 2 shows the title without the description.
            if ((2 != mPlayerType) && (null != mCurrentItem.getDescription()) && !"".equals(mCurrentItem.getDescription())) {
                titleString += " (" + mCurrentItem.getDescription() + ")";
            }

            // While preparing an item that is neither an asset nor external, show the buffering text.
            if ((mState == State.Preparing) && ((null == mCurrentItem) || (!mCurrentItem.isAsset() && !mCurrentItem.isExternal()))) {
                titleString = getString(R.string.buffering);
            }

            result = titleString;
        }

        return result;
    }

    /**
     * Broadcast an Intent with now playing text.
     */
    void broadcastNowPlayingTextChanged() {
        Intent nowPlayingTextIntent = new Intent();

        nowPlayingTextIntent.setAction(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        nowPlayingTextIntent.addCategory(Intent.CATEGORY_DEFAULT);
        nowPlayingTextIntent.putExtra(NOW_PLAYING_TEXT, getNowPlayingText());

        localBroadcastManager.sendBroadcast(nowPlayingTextIntent);
    }

    /**
     * Broadcast an Intent with the current track in the playlist.
     */
    void broadcastTrackChange(int trackIndex) {
        Intent trackIntent = new Intent();

        trackIntent.setAction(BROADCAST_TRACK_CHANGED);
        trackIntent.addCategory(Intent.CATEGORY_DEFAULT);
        trackIntent.putExtra(TRACK_INDEX, trackIndex);

        localBroadcastManager.sendBroadcast(trackIntent);
    }

    /**
     * Broadcast an Intent with the the current position of the audio stream.
     */
    void broadcastPositionChanged(int filePosition) {
        Intent positionIntent = new Intent();

        positionIntent.setAction(BROADCAST_POSITION_CHANGED);
        positionIntent.addCategory(Intent.CATEGORY_DEFAULT);
        positionIntent.putExtra(SEEK_POSITION, filePosition);
        // Receivers get an empty file name, not null, when there is no current item.
        positionIntent.putExtra(FILE, (null != mCurrentItem) ? mCurrentItem.getFile() : "");

        localBroadcastManager.sendBroadcast(positionIntent);
    }

    /**
     * Broadcast an Intent with an error message.
     */
    void broadcastError(String errorMessage) {
        Intent errorIntent = new Intent();

        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(ERROR_MESSAGE, errorMessage);

        localBroadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * Get the type of player the AudioService is using.
     *
     * @return the type of player
     */
    int getPlayerType() {
        return mPlayerType;
    }

    /**
     * Set the player type.
     */
    void setPlayerType(int playerType) {
        mPlayerType = playerType;
    }

    /**
     * Get the current AudioItem in the Playlist. Return an empty AudioItem,
     * not null, if there is no AudioItem.
     *
     * @return Current AudioItem in the Playlist
     */
    public AudioItem getCurrentItem() {
        AudioItem result = null;

        // Callers never get null here.
        if (null != mCurrentItem) {
            result = mCurrentItem;
        } else {
            result = AudioItem.emptyItem();
        }

        return result;
    }

    /**
     * Get the current track. We return the AudioService instance's member variable track number.
     *
     * @return Current track number
     */
    public int getCurrentTrack() {
        return mCurrentTrack;
    }

    /**
     * Set the variable {@code AudioService.mCurrentTrack}. When the value changes,
     * call {@code broadcastTrackChange()}.
     */
    private void setCurrentTrack(int trackIndex) {
        if (null != mPlaylist) {
            mPlaylist.setCurrentTrack(trackIndex);
        }

        // Only a real change of index is broadcast. The Playlist index is set in every case.
        if (trackIndex != mCurrentTrack) {
            mCurrentTrack = trackIndex;
            broadcastTrackChange(trackIndex);
        }
    }

    /**
     * Operation to set the variable {@code AudioService.mCurrentTrack} without broadcasting
     * the change.
     */
    private void setCurrentTrackPrivately(int trackIndex) {
        if (null != mPlaylist) {
            mPlaylist.setCurrentTrack(trackIndex);
        }

        // Used when the index must change without a broadcast.
        mCurrentTrack = trackIndex;
    }

    /**
     * Copy the Playlist's current track into {@code AudioService.mCurrentTrack}. When the value
     * changes, call {@code broadcastTrackChange()}.
     */
    private void updateCurrentTrack() {
        if (null != mPlaylist) {
            int trackIndex = mPlaylist.getCurrentTrack();

            if (trackIndex != mCurrentTrack) {
                mCurrentTrack = trackIndex;
                broadcastTrackChange(trackIndex);
            }
        }
    }

    /**
     * Get the current title. If there is no current item, the "no track" text is returned.
     *
     * @return Current AudioItem title in the Playlist
     */
    public String getCurrentTrackTitle() {
        return getSongTitle();
    }

    /**
     * Get the current track duration.
     *
     * @return current track duration
     */
    public int getDuration() {
        int result = -1;

        // -1 unless the player is prepared (Playing or Paused).
        if ((null != mPlayer) && ((mState == State.Playing) || (mState == State.Paused))) {
            result = mPlayer.getDuration();
        }

        return result;
    }

    /**
     * Get the current track position.
     *
     * @return current track position
     */
    public int getCurrentPosition() {
        // A seek requested before the player could perform it.
        if (mSeekTo >= 0) {
            return mSeekTo;
        }

        // A seek the player has not completed yet.
        // onSeekComplete() will set mSeekingTo to -1 when it finishes.
        if (mSeekingTo >= 0) {
            return mSeekingTo;
        }

        if (null != mPlayer) {
            return mPlayer.getCurrentPosition();
        }

        return -1;
    }

    /**
     * Seek to the given position, or remember it until the player can seek.
     */
    public void seekTo(int position) {
        if ((null != mPlayer) && mPlayer.canPerform(MediaPlayerWrapper.Action.SEEK_TO) && ((mState == State.Playing) || (mState == State.Paused))) {
            mPlayer.seekTo(position);
            return;
        }

        // The player cannot seek yet (missing, not prepared, or wrong state). Keep the position;
        // configAndStartMediaPlayer() applies it and then clears it.
        mSeekTo = position;
    }

    /**
     * Set the playlist mode of the Playlist.
     */
    public void setPlaylistMode(Playlist.PlaylistMode playlistMode) {
        if (null != mPlaylist) {
            mPlaylist.setPlaylistMode(playlistMode);
        }
    }

    /**
     * Get the playlist mode of the Playlist.
     * {@code Playlist.PlaylistMode.SEQUENTIAL} if no Playlist is set.
     */
    public Playlist.PlaylistMode getPlaylistMode() {
        Playlist.PlaylistMode result = Playlist.PlaylistMode.SEQUENTIAL;

        if (null != mPlaylist) {
            result = mPlaylist.getPlaylistMode();
        }

        return result;
    }

    /**
     * Set the repeat mode of the Playlist and the player.
     */
    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (null != mPlaylist) {
            mPlaylist.setRepeatMode(repeatMode);
        }

        if ((null != mPlayer) && mPlayer.canPerform(MediaPlayerWrapper.Action.SET_LOOPING)) {
            try {
                // Only ONE_TRACK loops the player. Any other repeat mode is left to the Playlist's
                // track advance.
                mPlayer.setLooping(repeatMode == Playlist.RepeatMode.ONE_TRACK);
            } catch (IllegalStateException ise) {
                ise.printStackTrace();
            }
        }
    }

    /**
     * Get the repeat mode of the Playlist.
     * {@code Playlist.RepeatMode.OFF} if no Playlist is set.
     */
    public Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode result = Playlist.RepeatMode.OFF;

        if (null != mPlaylist) {
            result = mPlaylist.getRepeatMode();
        }

        return result;
    }

    /**
     * Determines if the service is playing or paused.
     *
     * @return true if playing or paused; otherwise, false
     */
    public boolean isAlive() {
        // Preparing does not count as alive, even though a player exists.
        return (mState != State.Stopped) && (mState != State.Preparing);
    }

    public boolean isPlaying() {
        boolean result = false;

        if (null != mPlayer) {
            result = mPlayer.isPlaying();
        }

        return result;
    }

    private boolean isPlayingOrPaused() {
        boolean result = false;

        if (null != mPlayer) {
            result = mPlayer.isPlaying() || mPlayer.isPaused();
        }

        return result;
    }

    public boolean isPaused() {
        boolean result = false;

        if (null != mPlayer) {
            result = mPlayer.getState() == MediaPlayerWrapper.State.PAUSED;
        }

        return result;
    }

    public boolean isStopped() {
        return mState == State.Stopped;
    }

    private boolean isPreparing() {
        boolean result = false;

        if (null != mPlayer) {
            result = mPlayer.getState() == MediaPlayerWrapper.State.PREPARING;
        }

        return result;
    }
    //endregion

    //region Public Binder Override Methods
    @Override
    public IBinder onBind(Intent intent) {
        LocalBinder<AudioService> result = new LocalBinder<AudioService>(this);

        return result;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return true;    // Call onRebind() even though we don't use that.
    }
    //endregion

    //region Public Lifecycle Override Methods
    @Override
    public void onCreate() {
        super.onCreate();
        // Initialize the LocalBroadcastManager
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // Initialize the wifi lock to improve our ability to keep running while the screen is off
        mWifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-AudioService");

        if (null != mWifiLock) {
            // Without reference counting, one release() frees the lock however many times
            // acquire() was called.
            mWifiLock.setReferenceCounted(false);   // Prevent our lock from stacking
        }

        // Get a reference to the NotificationManager service
        mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= 26) {
            // Low importance keeps the playback notification silent.
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, getString(R.string.status_playing), NotificationManager.IMPORTANCE_LOW);

            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            channel.setShowBadge(false);    // Does not support badges
            channel.enableLights(false);    // Does not use lights
            channel.enableVibration(false); // Does not vibrate
            mNotificationManager.createNotificationChannel(channel);
        }

        // Requires API 8
        if (Build.VERSION.SDK_INT >= 8) {
            // Below API 8 there is no focus management, and focus is assumed to be held.
            mAudioFocusHelper = new AudioFocusHelper(getApplicationContext(), this);
        } else {
            mAudioFocus = AudioFocus.Focused;    // No focus management. Assume we have audio focus.
        }

        if (mUseAudioCache) {
            bindToAudioCache();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            // A null Intent or an unknown action is ignored.
            if (ACTION_PLAY.equals(action)) {
                processPlayRequest(intent);
            } else if (ACTION_PAUSE.equals(action)) {
                processPauseRequest(intent.getBooleanExtra(AudioService.IGNORE_PAUSE_IF_STOPPED, false));
            } else if (ACTION_SKIP.equals(action)) {
                processSkipRequest();
            } else if (ACTION_STOP.equals(action)) {
                processStopRequest();
            } else if (ACTION_REWIND.equals(action)) {
                processRewindRequest();
            } else if (ACTION_URL.equals(action)) {
                processUrlRequest(intent);
            } else if (ACTION_START.equals(action)) {
                // -1 means no player type was given. Player type 2 turns the audio cache on, any
                // other type turns it off.
                int playerType = intent.getIntExtra(AudioService.PLAYER_TYPE, -1);
                if (playerType != -1) {
                    setPlayerType(playerType);
                    setUseAudioCache(playerType == 2);
                }
            } else if (ACTION_PAUSE_IF_PLAYING.equals(action)) {
                processPauseIfPlayingRequest();
            } else if (ACTION_PLAY_IF_PAUSED.equals(action)) {
                processPlayIfPausedRequest(intent);
            }
        }

        return START_NOT_STICKY;    // Don't automatically restart if killed
    }

    // PlaylistManagerReceiver handles the PlaylistManager's responses:
    //   "broadcast.PLAYLIST_LOADED": select the loaded Playlist and, unless we are still binding
    //   to the AudioCacheService, process the pending play request.
    //   "broadcast.PLAYLIST_NOT_LOADED" and "broadcast.ERROR": drop the pending play request.
    // The receiver is unregistered after handling these responses.
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // If prefix is null, we were not broadcasting anything, and we ignore getting this report.
            if (null == mPlaylistManagerPrefix) {
                return;
            }

            String action = intent.getAction();

            // Only actions with the registered prefix are handled. The prefix is cleared when the
            // receiver is unregistered.
            if (null != action && action.startsWith(mPlaylistManagerPrefix)) {
                if (action.endsWith("broadcast.PLAYLIST_LOADED")) {
                    // If we didn't have a PlayRequest pending, don't do anything here.
                    if (null == mPendingPlayIntent) {
                        return;
                    }

                    String playlistId = intent.getStringExtra("org.velreria.app08.PlaylistManager.extra.PLAYLIST_ID");

                    if (null != playlistId) {
                        Playlist playlist = getLoadedPlaylist(playlistId);

                        // An ID missing from the loaded Playlist cache leaves the current Playlist
                        // as it was.
                        if (null != playlist) {
                            setPlaylist(playlist);
                        }
                    }

                    // If we are bound to the CacheService or we are not binding to it,
                    // process the pending PlayRequest now. Otherwise onServiceConnected() does it.
                    if (mBoundToCache || !mBindingToCache) {
                        processPlayRequest(mPendingPlayIntent);
                        mPendingPlayIntent = null;
                    }

                    unregisterPlaylistManagerReceiver();    // Prevent unintended reuse.
                } else if (action.endsWith("broadcast.PLAYLIST_NOT_LOADED")) {
                    mPendingPlayIntent = null;
                    unregisterPlaylistManagerReceiver();    // Prevent unintended reuse.
                } else if (action.endsWith("broadcast.PLAYLIST_EXPANDED")) {
                    // No action for this Action yet.
                } else if (action.endsWith("broadcast.PLAYLIST_SAVED")) {
                    // No action for this Action yet.
                } else if (action.endsWith("broadcast.ERROR")) {
                    String statusString = intent.getStringExtra("org.velreria.app08.PlaylistManager.extra.STATUS");

                    if (null != statusString) {
                        PlaylistManagerStatus status = PlaylistManagerStatus.valueOf(statusString);

                        switch (status) {
                        }
                    }

                    mPendingPlayIntent = null;
                    unregisterPlaylistManagerReceiver();    // Prevent unintended reuse.
                }
            }
        }
    }

    /// Register a PlaylistManagerReceiver for the given action prefix, replacing one registered for another prefix.
    private void registerPlaylistManagerReceiver(String prefix) {
        if (null != prefix) {
            // A receiver registered for the same prefix is kept. One for another prefix is
            // replaced.
            if ((null != mPlaylistManagerReceiver) && !prefix.equals(mPlaylistManagerPrefix)) {
                unregisterPlaylistManagerReceiver();
            }

            if (null == mPlaylistManagerReceiver) {
                IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_LOADED");

                filter.addAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
                filter.addAction(prefix + "broadcast.PLAYLIST_SAVED");
                filter.addAction(prefix + "broadcast.PLAYLIST_EXPANDED");
                filter.addAction(prefix + "broadcast.ERROR");
                filter.addCategory(Intent.CATEGORY_DEFAULT);

                mPlaylistManagerReceiver = new PlaylistManagerReceiver();

                if (null != mPlaylistManagerReceiver) {
                    localBroadcastManager.registerReceiver(mPlaylistManagerReceiver, filter);
                    // The prefix is recorded only after registration, so a stale prefix never
                    // outlives its receiver.
                    mPlaylistManagerPrefix = prefix;
                }
            }
        }
    }

    /// Unregister the  PlaylistManagerReceiver, if necessary. This prevents reuse of previous data that may no longer be valid.
    private void unregisterPlaylistManagerReceiver() {
        if (null != mPlaylistManagerReceiver) {
            localBroadcastManager.unregisterReceiver(mPlaylistManagerReceiver);
            mPlaylistManagerReceiver = null;
            mPlaylistManagerPrefix = null;
        }
    }

    @Override
    public void onDestroy() {
        // Cancel tasks, scheduled starters and the retry runnable before releasing the player. A
        // late callback would otherwise create a new player in a destroyed service.
        unbindFromAudioCache();
        cancelIcyMetadataTask();
        removeIcyMetadataTaskStarter();
        cancelSevenTask();
        removeSevenTaskStarter();
        cancelMediaMetadataTask();
        // mRetryRunnable calls playCurrentItem(), which would create a player again.
        mHandler.removeCallbacks(mRetryRunnable);
        setState(State.Stopped);
        relaxResources(true, true);
        giveUpAudioFocus();
        super.onDestroy();
    }
    //endregion

    //region Public Listener Callback Methods
    //region Audio Focus Callback Methods
    @Override
    public void onGainedAudioFocus() {
        mAudioFocus = AudioFocus.Focused;

        if ((mState == State.Playing) || ((mState == State.Paused) && mLostFocusWhilePlaying)) {
            configAndStartMediaPlayer();
        }
    }


    @Override
    public void onLostAudioFocus(boolean canDuck) {
        // Only a player that is actually playing is reconfigured. A paused player stays as it is.
        mAudioFocus = canDuck ? AudioFocus.NoFocusCanDuck : AudioFocus.NoFocusNoDuck;

        // If we are playing, we need to reset media player by calling configAndStartMediaPlayer
        // with mAudioFocus properly set.
        if (mPlayer != null && mPlayer.isPlaying()) {
            configAndStartMediaPlayer();
        }
    }
    //endregion

    //region MediaPlayer Callback Methods
    @Override
    public void onCompletion(MediaPlayer mp) {
        cancelMediaMetadataTask();
        cancelSevenTask();

        if (null != mPlaylist) {
            // Reset the cached seek position of the audio file.
            if ((null != mAudioCacheService) && (null != mCurrentItem)) {
                // The cached seek position goes back to 0 so a finished file starts from the
                // beginning next time.
                mAudioCacheService.setSeek(mCurrentItem.getFile(), 0);
            }

            // true means the Playlist selected another track to play. false ends playback.
            boolean result = mPlaylist.onTrackFinished();

            if (result) {
                cancelNotification();
                mShowTickerText = true;
                playCurrentTrackInPlaylist();
            } else {
                processStopRequest();

                // No current track in the Playlist
                if (mPlaylist.getCurrentTrack() == -1) {
                    // The current item is chosen after processStopRequest(), so the now-playing
                    // broadcast sent while stopping still names the finished item.
                    mCurrentItem = null;
                } else {
                    mCurrentItem = mPlaylist.getCurrentItem();
                }
            }
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mFileBeingPrepared = "";
        // Reset retry flags after we start playback.
        mRetryingAfterError = false;
        mRetryingAfterIllegalState = false;

        // The media player is done preparing. That means we can start playing if we
        // have audio focus. If we are paused, just cancel the notification.
        if (mState == State.Paused) {
            // Cancel the old notification.
            cancelNotification();
            // Preparation finished after the user paused during Preparing, so the player is
            // prepared but never started. mFileBeingPlayed stays empty, so
            // alreadyPlayingTheCurrentItem() is false and the next play request prepares the file
            // again instead of resuming.
            mFileBeingPlayed = "";
        } else {
            setState(State.Playing);
            // Record the file now playing. playSameFile() and alreadyPlayingTheCurrentItem()
            // compare against it to avoid preparing the same file twice.
            mFileBeingPlayed = (null != mCurrentItem) ? mCurrentItem.getFile() : "";

            String statusMessage = getSongTitle() + " (" + getString(R.string.audio_notification_playing) + ")";

            // mShowTickerText is set by onCompletion() after the old notification is cancelled, so
            // a track change posts a fresh foreground notification with ticker text. Otherwise the
            // existing notification is only updated.
            if (mShowTickerText) {
                cancelNotification();
                setUpAsForeground(statusMessage, statusMessage);
                mShowTickerText = false;
            } else {
                updateNotification(statusMessage, null);
            }

            // Playback starts here, not in playCurrentItem(). Volume, looping and any seek stored
            // in mSeekTo are applied first, according to the current audio focus.
            configAndStartMediaPlayer();
        }

        broadcastNowPlayingTextChanged();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // When preparation fails, retry once. For Shoutcast streams, first check whether
        // the stream is online.
        boolean alternateResult = false;

        // Only a failure that follows prepareAsync() is retried. An error during playback, or from
        // any other player action, goes straight to handleError().
        if ((null != mPlayer) && (mPlayer.getLastAction() == MediaPlayerWrapper.Action.PREPARE_ASYNC)) {
            // Flag mRetryingAfterError is reset in onPrepared() after we start playback.
            if (!mRetryingAfterError) {
                if (isShoutcast() && canTry7Html(mCurrentItem.getFile())) {
                    // We will check the stream first.  We'll return true.
                    alternateResult = true;

                    // Execute query to determine availability of stream.
                    SevenTask.Listener sevenTaskListener = new SevenTask.Listener() {
                        @Override
                        public void onCompleted(SevenData sevenData) {
                            if (null == sevenData || sevenData == SevenData.emptyItem()) {
                                handleError(getString(R.string.error_accessing_audio_file));
                            } else {
                                if (!sevenData.isStreamOnline()) {
                                    handleError(getString(R.string.shoutcast_stream_offline));
                                } else {
                                    // The 7.html check reported the stream online, so retry the
                                    // preparation once after 100 ms. mState is set to Stopped
                                    // directly so that playCurrentItem() prepares again instead of
                                    // treating the old preparation as still running.
                                    // mRetryingAfterError stops a second retry until onPrepared()
                                    // clears it.
                                    if (!mRetryingAfterError) {
                                        mHandler.postDelayed(mRetryRunnable, 100);
                                        mPlayer.getNewMediaPlayer();
                                        mState = State.Stopped;
                                        mRetryingAfterError = true;
                                    } else {
                                        handleError(getString(R.string.error_accessing_audio_file));
                                    }
                                }
                            }

                            mSevenTask = null;
                        }

                        // For error types -3 and -1, remember the spec so that 7.html is not tried
                        // again for it. Other error types are ignored.
                        @Override
                        public void onError(String spec, int errorType) {
                            switch (errorType) {
                                case -3:
                                case -1:
                                    mLastBad7Html = spec;
                                    removeSevenTaskStarter();
                                    break;      // Ignore others
                            }
                        }
                    };

                    mSevenTask = new SevenTask(sevenTaskListener);
                    mSevenTask.execute(mCurrentItem.getFile());
                } else {
                    // Try again with the same URL after a short delay.

                    // We will retry this stream.  We'll return true.
                    alternateResult = true;

                    // Retry without a stream check: a fresh player and Stopped state, then
                    // playCurrentItem() after 10 ms. If this second attempt also fails, the else
                    // branch below clears the flag and the error is reported.
                    mHandler.postDelayed(mRetryRunnable, 10L);
                    mPlayer.getNewMediaPlayer();
                    mState = State.Stopped;
                    mRetryingAfterError = true;
                }
            } else {
                // Reset for next time.
                mRetryingAfterError = false;
            }
        }

        if (!alternateResult) {
            handleError(getString(R.string.error_accessing_audio_file));
        }

        // Returning true tells MediaPlayer the error was handled, so onCompletion() is not called
        // after an error. This holds even when a retry was scheduled.
        return true;
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        // The toast only signals the start of buffering. Returning true marks the info as handled.
        if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
            Toast.makeText(AudioService.this, R.string.buffering, Toast.LENGTH_LONG).show();
        }

        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        // Ends the seek window that getCurrentPosition() reports from mSeekingTo.
        mSeekingTo = -1;
    }
    //endregion
    //endregion

    //region Public Action Getters
    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getSkipAction() {
        return ACTION_SKIP;
    }

    public String getRewindAction() {
        return ACTION_REWIND;
    }

    public String getUrlAction() {
        return ACTION_URL;
    }
    //endregion

    //region Audio attributes and focus request
    AudioAttributes getPlaybackAttributes() {
        if (null == mPlaybackAttributes) {
            // Built once and reused for every data source and for the focus request.
            mPlaybackAttributes = new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .build();
        }

        return mPlaybackAttributes;
    }

    AudioFocusRequest getFocusRequest() {
        if (null == mFocusRequest) {
            // Cached so that abandonAudioFocusRequest() receives the same request that was used to
            // gain focus. With setWillPauseWhenDucked(true), the system does not lower the volume
            // itself, and the listener receives duck events instead.
            mFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(getPlaybackAttributes())
                    .setAcceptsDelayedFocusGain(true)
                    .setWillPauseWhenDucked(true)
                    .setOnAudioFocusChangeListener(mAudioFocusHelper)
                    .build();
        }

        return mFocusRequest;
    }
    //endregion

    //region Protected Methods
    // Get whether the current audio file is a shoutcast stream.
    private boolean isShoutcast() {
        return (null != mCurrentItem) &&
                (null != mCurrentItem.getTrackType()) &&
                mCurrentItem.getTrackType().isShoutcast();
    }

    // Start a task that reads the stream's Icy metadata, unless one is already running for this spec
    // or too many consecutive empty results were returned.
    protected void startIcyMetadataTask(String spec) {
        if (null != spec) {
            boolean urlChanged = true;

            if (null != mIcyMetadataTask) {
                urlChanged = !spec.equalsIgnoreCase(mIcyMetadataTask.getSpec());

                if (urlChanged) {
                    // Detach the listener before cancelling, so the replaced task cannot deliver a
                    // title for the old stream.
                    mIcyMetadataTask.setOnCompletedListener(null);
                    mIcyMetadataTask.cancel(true);
                    mIcyMetadataTask = null;
                    mEmptyMetadataCounter = 0;
                }
            }

            if (urlChanged) {
                // The counter is reset only for a spec different from the last one. Restarting the
                // same stream keeps its count, and the empty-result cap still applies.
                if (!spec.equalsIgnoreCase(mIcyMetadataTaskLastSpec)) {
                    mEmptyMetadataCounter = 0;
                }

                mIcyMetadataTaskLastSpec = spec;

                // Once the empty-result cap is reached for this spec, no new task is started until
                // the spec changes.
                if (mEmptyMetadataCounter < getMaxEmptyMetadatas(this)) {
                    mIcyMetadataTask = new IcyMetadataTask(mIcyMetadataListener, getMaxIcyMetadataHeaderSearchTime(this));
                    mIcyMetadataTask.execute(mIcyMetadataTaskLastSpec);
                }
            }
        }
    }

    protected void cancelIcyMetadataTask() {
        removeIcyMetadataTaskStarter();

        if (null != mIcyMetadataTask) {
            mIcyMetadataTask.cancel(true);
            mIcyMetadataTask = null;
        }
    }

    // Cancel media metadata connection task, if necessary - prevents resource leaks.
    protected void cancelMediaMetadataTask() {
        if (null != mMediaMetadataTask) {
            mMediaMetadataTask.cancel(true);
            mMediaMetadataTask = null;
        }
    }

    // If we don't already have a task for this spec, start a task in order to get
    // the 7.html data.
    protected void startSevenTask(String spec) {
        if (null == spec) {
            return;
        }

        if (canTry7Html(spec)) {
            // Do not start a second 7.html task for a spec that already has one.
            if ((null == mSevenTask) || !spec.equals(mSevenTask.getSpec())) {
                mSevenTask = new SevenTask(mSevenTaskListener);

                if (null != mSevenTask) {
                    mSevenTask.execute(spec);
                }
            }
        } else {
            // 7.html failed for this spec; read the stream's metadata instead.
            startIcyMetadataTask(spec);
        }
    }

    // Cancel seven connection task, if necessary - prevents resource leaks.
    protected void cancelSevenTask() {
        removeSevenTaskStarter();

        if (null != mSevenTask) {
            mSevenTask.cancel(true);
            mSevenTask = null;
        }
    }

    // Register a Runnable to wake up and start mSevenTask.
    protected void registerSevenTaskStarter(final String url, long milliseconds) {
        // The delayed start is posted only for a positive delay and a URL still allowed to use
        // 7.html.
        if ((null != url) && (milliseconds > 0) && canTry7Html(url)) {
            mSevenTaskStarter = new Runnable() {
                @Override
                public void run() {
                    startSevenTask(url);
                }
            };

            mHandler.postDelayed(mSevenTaskStarter, milliseconds);
        }
    }

    // Cancel pending callback for seven connection task, if necessary.
    protected void removeSevenTaskStarter() {
        if (null != mSevenTaskStarter) {
            mHandler.removeCallbacks(mSevenTaskStarter);
            mSevenTaskStarter = null;
        }
    }

    // Whether 7.html data may be read for this URL: not null and not the last one that failed.
    private boolean canTry7Html(String url) {
        // Only one failing spec is remembered, so a failure for another URL makes the earlier one
        // eligible again.
        return (null != url) && !url.equals(mLastBad7Html);
    }

    // Get the maximum time to search for a stream's Icy metadata headers.
    private static long getMaxIcyMetadataHeaderSearchTime(Context context) {
        long result;

        if (NetUtils.isNetworkConstrained(context)) {
            // 15000 ms on a constrained network, 240000 ms (4 minutes) otherwise.
            result = 1000 * 15;     // 15 seconds
        } else {
            result = 1000 * 60 * 4; // 4 minutes
        }

        return result;
    }

    // Get the maximum number of consecutive empty Icy metadata results.
    private static int getMaxEmptyMetadatas(Context context) {
        int result;

        if (NetUtils.isNetworkConstrained(context)) {
            result = MAX_CONSECUTIVE_EMPTY_METADATAS_CONSTRAINED;
        } else {
            result = MAX_CONSECUTIVE_EMPTY_METADATAS_UNCONSTRAINED;
        }

        return result;
    }

    // Register a Runnable to wake up and start the task for reading Shoutcast stream metadata.
    protected void registerIcyMetadataTaskStarter(final String url, long milliseconds) {
        if ((null != url) && (milliseconds > 0)) {
            mIcyMetadataTaskStarter = new Runnable() {
                @Override
                public void run() {
                    startIcyMetadataTask(url);
                }
            };

            mHandler.postDelayed(mIcyMetadataTaskStarter, milliseconds);
        }
    }

    // Cancel pending callback for retrieving Shoutcast metadata, if necessary.
    protected void removeIcyMetadataTaskStarter() {
        if (null != mIcyMetadataTaskStarter) {
            mHandler.removeCallbacks(mIcyMetadataTaskStarter);
            mIcyMetadataTaskStarter = null;
        }
    }
    //endregion

    //region Private Methods
    private void bindToAudioCache() {
        // Binding starts only once. mBindingToCache stays set until unbindFromAudioCache().
        if (!mBoundToCache && !mBindingToCache) {
            mBindingToCache = true;

            // Start the AudioCacheService and bind to it.
            Intent startIntent = new Intent("org.velreria.app08.AudioCache.action.START",
                    null,
                    getApplicationContext(),
                    AudioCacheService.class
            );

            // Started before binding, so the AudioCacheService keeps running after this service
            // unbinds, until it is stopped.
            startService(startIntent);
            bindService(startIntent, mAudioCacheConnection, BIND_AUTO_CREATE);
        }
    }

    private void unbindFromAudioCache() {
        // A pending bind is unbound as well, so the connection is not left registered.
        if (mBoundToCache || mBindingToCache) {
            unbindService(mAudioCacheConnection);
            mBoundToCache = false;
            mBindingToCache = false;
            mAudioCacheService = null;
        }
    }

    /**
     * Set whether the AudioCacheService is used, and bind to it or unbind from it.
     */
    public void setUseAudioCache(boolean useAudioCache) {
        mUseAudioCache = useAudioCache;

        if (mUseAudioCache) {
            bindToAudioCache();
        } else {
            unbindFromAudioCache();
        }
    }

    /**
     * Whether the AudioCacheService is used and bound or being bound.
     */
    public boolean isUsingAudioCache() {
        // True while the bind is still pending, so callers treat the cache as in use before
        // onServiceConnected().
        return mUseAudioCache && (mBoundToCache || mBindingToCache);
    }

    /**
     * Starts playing the next track in the playlist.
     */
    void playNextTrackInPlaylist() {
        if (null != mPlaylist) {
            mPlaylist.advanceToNextTrack(Playlist.AdvanceType.MANUAL);
            playCurrentTrackInPlaylist();
        } else {
            mCurrentPlaylistId = null;
            handleError(getString(R.string.error_nothing_to_play));
        }
    }

    /**
     * Starts playing the current track in the playlist, checking whether it has the same
     * file as the current item.
     */
    void playCurrentTrackInPlaylist() {
        playCurrentTrackInPlaylist((null != mPlaylist) && AudioItem.haveSameFile(mCurrentItem, mPlaylist.getCurrentItem()));
    }

    /**
     * Starts playing the current track in the playlist. If the track has the same file
     * as the current item, the file is not prepared again.
     */
    void playCurrentTrackInPlaylist(boolean checkForSameFile) {
        if (null != mPlaylist) {
            boolean setNotification = false;
            // playSameTrack requires an equal AudioItem, not just the same file. Then nothing is
            // prepared again.
            boolean playSameTrack = checkForSameFile && (null != mCurrentItem) && mCurrentItem.equals(mPlaylist.getCurrentItem());

            mCurrentItem = mPlaylist.getCurrentItem();

            if (null != mCurrentItem) {
                boolean samePlaylist = (null != mCurrentPlaylistId) && mCurrentPlaylistId.equals(mPlaylist.getPlaylistId());

                mCurrentPlaylistId = mPlaylist.getPlaylistId();

                // The foreground notification is only rebuilt when the Playlist ID differs from
                // the one last played. Within the same Playlist the notification is updated in
                // place.
                if (!samePlaylist) {
                    setNotification = true;
                }

                if (setNotification) {
                    String statusMessage = getSongTitle() + " (" + getString(R.string.audio_notification_playing) + ")";
                    setUpAsForeground(statusMessage);
                }

                if (playSameTrack) {
                    playSameFile();
                } else {
                    // Same file but a different item, for example with another title: refresh the
                    // title and metadata without preparing the file again.
                    if (checkForSameFile) {
                        updateNotification(getSongTitle());

                        // Start process to get shoutcast metadata
                        if (mCurrentItem.getTrackType().isShoutcast()) {
                            startSevenTask(mCurrentItem.getFile());
                        } else if ((null != mCurrentItem.getTitle()) && 0 != mCurrentItem.getTitle().length()) {
                            broadcastNowPlayingTextChanged();
                        } else {
                            setCurrentItemTitleFromMediaMetadata();
                        }

                        playSameFile();
                    } else {
                        // If the task for reading Shoutcast metadata was running, cancel it.
                        cancelIcyMetadataTask();
                        // A different file: cancel every metadata task for the old item before
                        // preparing the new one, so none of them overwrites the new title.
                        cancelMediaMetadataTask();
                        cancelSevenTask();
                        playCurrentItem();
                    }
                }
            } else {
                mCurrentPlaylistId = null;
                handleError(getString(R.string.no_current_track));     // Out of data
            }
        } else {
            mCurrentPlaylistId = null;
            handleError(getString(R.string.error_nothing_to_play));    // No playlist
        }
    }

    private void playSameFile() {
        boolean haveSameFile = alreadyPlayingTheCurrentItem();

        // Keep playing, resume, or keep preparing the file if the player already has it;
        // otherwise prepare it again.
        if ((mState == AudioService.State.Playing) && isPlaying() && haveSameFile) {
            tryToGetAudioFocus();
            setState(State.Playing);
        } else if ((mState == AudioService.State.Paused) && isPaused() && haveSameFile) {
            // Resume only when the service and the player both say paused and the player still
            // holds this file.
            resumePlaybackFromPaused(false, true);
        } else if ((mState != AudioService.State.Preparing) || (null == mPlayer) || (mPlayer.getState() != MediaPlayerWrapper.State.PREPARING) || !alreadyPreparingTheCurrentItem()) {
            // Anything else that is not an active preparation of this same file is prepared again.
            // playCurrentItem() updates the track itself, so this returns early.
            playCurrentItem();
            return;
        } else {
            // Already preparing this file: only make sure focus is held. onPrepared() starts
            // playback.
            tryToGetAudioFocus();
        }

        // The Playlist may have moved to another index with the same file, so copy its index and
        // broadcast the change if there is one.
        updateCurrentTrack();
    }

    // Helper method that determines if the data source for the MediaPlayer is the track we
    // are currently listening to.
    private boolean alreadyPlayingTheCurrentItem() {
        // An empty or null marker never matches. Both sides go through AudioItem.trimTrailingSlash
        // before comparison.
        return ((null != mCurrentItem) && (null != mFileBeingPlayed) && (0 != mFileBeingPlayed.length()) &&
                AudioItem.trimTrailingSlash(mFileBeingPlayed).equals(AudioItem.trimTrailingSlash(mCurrentItem.getFile())));
    }

    // Helper method that determines if the data source for the MediaPlayer is the track we
    // are currently preparing to play.
    private boolean alreadyPreparingTheCurrentItem() {
        return ((null != mCurrentItem) && (null != mFileBeingPrepared) && (0 != mFileBeingPrepared.length()) &&
                AudioItem.trimTrailingSlash(mFileBeingPrepared).equals(AudioItem.trimTrailingSlash(mCurrentItem.getFile())));
    }

    // Helper method that determines if the file being prepared is the current item
    // of the Playlist.
    private boolean alreadyPreparingTheCurrentItemInPlaylist() {
        // Compares with the Playlist's current item rather than mCurrentItem. processPlayRequest()
        // uses this before mCurrentItem has been updated.
        return ((null != mPlaylist) && (null != mPlaylist.getCurrentItem()) && (null != mFileBeingPrepared) && (0 != mFileBeingPrepared.length()) &&
                AudioItem.trimTrailingSlash(mFileBeingPrepared).equals(AudioItem.trimTrailingSlash(mPlaylist.getCurrentItem().getFile())));
    }

    protected void setCurrentItemTitleFromMediaMetadata() {
        MediaMetadataTaskCompletedListener listener = new MediaMetadataTaskCompletedListener() {
            @Override
            public void onCompleted(MediaMetadata mediaMetadata) {
                // Empty metadata leaves the title unchanged. The empty item is compared by
                // reference.
                if ((null != mediaMetadata) && (mediaMetadata != MediaMetadata.emptyItem())) {
                    mCurrentItem = new AudioItem.Builder(mCurrentItem).setTitle(mediaMetadata.getTitle()).build();
                    updateNotification(getSongTitle());
                    broadcastNowPlayingTextChanged();
                }

                mMediaMetadataTask = null;
            }
        };

        // Determine the type of task to use based on the track type.
        if (mCurrentItem.isAsset()) {
            AssetMediaMetadataTask task = new AssetMediaMetadataTask(listener);

            mMediaMetadataTask = task;

            try {
                String thePath = mCurrentItem.getFile();
                String folderSubDir;

                if (null != mPlaylist) {
                    folderSubDir = mPlaylist.getFolder();
                } else {
                    folderSubDir = "";
                }

                // Asset files live under the Playlist folder. For example, folder "audio" and file
                // "a.mp3" open "audio/a.mp3".
                if ((null != folderSubDir) && !"".equals(folderSubDir)) {
                    thePath = folderSubDir + "/" + thePath;
                }

                AssetFileDescriptor descriptor = getAssets().openFd(thePath);

                task.execute(descriptor);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                // An asset that cannot be opened leaves the title unchanged and the task slot
                // empty.
                mMediaMetadataTask = null;
            }
        } else {
            MediaMetadataTask task = new MediaMetadataTask(listener);

            mMediaMetadataTask = task;
            task.execute(mCurrentItem.getFile());
        }
    }

    /**
     * Starts preparing the current media item. Sets the data source, puts the service in
     * the foreground, starts prepareAsync() and acquires or releases the Wi-Fi lock.
     * When preparation is done, onPrepared() starts playback.
     */
    void playCurrentItem() {
        updateCurrentTrack();

        // Skip a second prepareAsync() only when the same file is already preparing, the player
        // really is in PREPARING, and no retry is in progress.
        if ((mState == AudioService.State.Preparing) && !mRetryingAfterIllegalState && !mRetryingAfterError && alreadyPreparingTheCurrentItem() && isPreparing()) {
            // No need to call prepare again. Already preparing the same item.
            return;
        }

        // Clear both markers before the attempt, so a failure leaves neither one naming the
        // previous file.
        mFileBeingPrepared = "";
        mFileBeingPlayed = "";

        if (null != mCurrentItem) {
            tryToGetAudioFocus();

            try {
                String path = mCurrentItem.getFile();

                if (null != path) {
                    mIsStreaming = mCurrentItem.isStreaming();

                    // Set up MediaPlayer members as necessary.
                    createMediaPlayerIfNeeded();

                    // API 21 and later take AudioAttributes. Older versions only take a stream
                    // type.
                    if (Build.VERSION.SDK_INT >= 21) {
                        mPlayer.setAudioAttributes(getPlaybackAttributes());
                    } else {
                        mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    }

                    // Use the correct data source method to tell the player what we want it to play.
                    if (mCurrentItem.isAsset()) {
                        String thePath = mCurrentItem.getFile();
                        String folderSubDir;

                        if (null != mPlaylist) {
                            folderSubDir = mPlaylist.getFolder();
                        } else {
                            folderSubDir = "";
                        }

                        if ((null != folderSubDir) && !"".equals(folderSubDir)) {
                            thePath = folderSubDir + "/" + thePath;
                        }

                        AssetFileDescriptor descriptor = getAssets().openFd(thePath);

                        try {
                            mPlayer.setDataSource(
                                    descriptor.getFileDescriptor(),
                                    descriptor.getStartOffset(),
                                    descriptor.getLength()
                            );
                        } finally {
                            // The descriptor can be closed once setDataSource() has returned.
                            // MediaPlayer does not need it open afterwards.
                            descriptor.close();
                        }
                    } else {
                        if ((null != mAudioCacheService) && mAudioCacheService.isCached(path)) {
                            String cacheFilePath;

                            // Below API 16 the cached file is given as a URI string rather than a
                            // path.
                            if (Build.VERSION.SDK_INT >= 16) {
                                cacheFilePath = mAudioCacheService.getCacheFilePath(path);
                            } else {
                                cacheFilePath = mAudioCacheService.getCacheFileUri(path);
                            }

                            mPlayer.setDataSource(cacheFilePath);
                            mAudioCacheService.setStatus(path, CacheItem.Status.PLAYING);
                        } else {
                            mPlayer.setDataSource(path);

                            if (null != mAudioCacheService) {
                                mAudioCacheService.setStatus(path, CacheItem.Status.STREAMING);
                            }
                        }

                        // Kick off getting the metadata
                        if (mCurrentItem.getTrackType().isShoutcast()) {
                            // Shoutcast metadata is only requested for non-asset items. Assets are
                            // never streams.
                            startSevenTask(path);
                        }
                    }

                    setState(State.Preparing);

                    String statusMessage = getSongTitle() + " (" + getString(R.string.audio_notification_loading) + ")";
                    setUpAsForeground(statusMessage);

                    // Set just before prepareAsync(), so alreadyPreparingTheCurrentItem() is only
                    // true once a preparation has really been started.
                    mFileBeingPrepared = path;

                    // Starts preparing the media player in the background. When it's ready,
                    // onPrepared() will be called.
                    mPlayer.prepareAsync();

                    // Reset flag after we start prepare attempt.
                    mRetryingAfterIllegalState = false;

                    // If we are streaming from the internet, we want to hold Wi-Fi lock, which
                    // prevents the Wi-Fi radio from going to sleep while the song is playing.
                    try {
                        // Hold the Wi-Fi lock only while streaming, and drop one left over from a
                        // previous stream when playing local data.
                        if (mIsStreaming) {
                            mWifiLock.acquire();
                        } else if (mWifiLock.isHeld()) {
                            mWifiLock.release();
                        }
                    } catch (UnsupportedOperationException ex) {
                        ex.printStackTrace();
                    }
                } else {
                    handleError(getString(R.string.error_current_item_has_no_file));
                }
            } catch (IllegalStateException e) {
                // The player was not in the state our code expects.
                // Try recovering by moving the player to a known state and doing the operation again.
                if (!mRetryingAfterIllegalState) {
                    // One retry per IllegalStateException cycle: the player is reset or replaced,
                    // and mRetryRunnable calls playCurrentItem() again after 100 ms. A second
                    // failure before a successful prepare reports audio_stream_error.
                    mRetryingAfterIllegalState = true;
                    mHandler.postDelayed(mRetryRunnable, 100);

                    // Reset the player, or create a new media player if it cannot be reset.
                    MediaPlayerWrapper.Action lastAction = mPlayer.getLastAction();
                    MediaPlayerWrapper.Action releaseAction = MediaPlayerWrapper.Action.RESET;

                    lastAction = mPlayer.getLastAction();
                    releaseAction = MediaPlayerWrapper.Action.RELEASE;

                    // Reset keeps the existing player. If reset is not allowed or throws, a new
                    // media player is created and mState goes to Stopped so the retry prepares
                    // from scratch.
                    if (mPlayer.canPerform(MediaPlayerWrapper.Action.RESET)) {
                        try {
                            mPlayer.unprotected().reset();
                        } catch (IllegalStateException ise) {
                            ise.printStackTrace();
                            mPlayer.getNewMediaPlayer();
                            mState = State.Stopped;
                        }
                    } else {
                        mPlayer.getNewMediaPlayer();
                        mState = State.Stopped;
                    }
                } else {
                    // Break the retry cycle and report the error.
                    mRetryingAfterIllegalState = false;
                    e.printStackTrace();
                    handleError(getString(R.string.audio_stream_error));
                }
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
                // Report what happened to the user.
                handleError(getString(R.string.error_accessing_audio_file));
            } catch (IOException e) {
                e.printStackTrace();
                // Report what happened to the user.
                handleError(getString(R.string.error_accessing_audio_file));
            }
        } else {
            handleError(getString(R.string.no_track));     // Nothing to play
        }
    }

    private void handleError(String errorMessage) {
        // An empty message shows no toast, but playback is still stopped and the error is still
        // broadcast.
        if (null != errorMessage && errorMessage.length() > 0) {
            Toast.makeText(this, errorMessage, Toast.LENGTH_SHORT).show();
        }

        setState(State.Stopped);
        relaxResources(true, true);
        giveUpAudioFocus();
        broadcastError(errorMessage);
    }

    private void handleError() {
        handleError("");
    }

    /**
     * Determine the song title. If mCurrentItem has no title, use the file name.
     * If mCurrentItem has no file name, return the "no track" text.
     * Return the song title.
     */
    String getSongTitle() {
        String titleString;

        // Unlike getNowPlayingText(), this never adds the description or the buffering text.
        if ((null == mCurrentItem) || (null == mCurrentItem.getFile()) || "".equals(mCurrentItem.getFile())) {
            titleString = getString(R.string.no_track);
        } else {
            titleString = mCurrentItem.getTitle();

            if ((null == titleString) || "".equals(titleString)) {
                titleString = mCurrentItem.getFile();
            }
        }

        return titleString;
    }

    void setUpAsForeground(String text) {
        setUpAsForeground(text, null);
    }

    /**
     * Configures service as a foreground service: A foreground service ensures that the user is
     * aware that the service is running, by displaying a notification into the status bar.
     */
    void setUpAsForeground(String text, String tickerText) {
        if (null != mPlaylist) {
            String activityClassName = mPlaylist.getActivityClassName();

            // Creates PendingIntent that launches the playlist's Activity.
            try {
                // The notification opens the Activity named by the Playlist. If that class is
                // missing, no notification is posted and startForeground() is not called.
                Class playlistClass = Class.forName(activityClassName);

                Intent notificationIntent = new Intent(this, playlistClass);

                notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);

                // The track index is added for player type 2 and for Activities whose name ends in
                // "_Episode".
                if ((2 == mPlayerType) || activityClassName.endsWith("_Episode")) {
                    notificationIntent.putExtra("TRACK_INDEX", mPlaylist.getCurrentTrack());
                }

                notificationIntent.putExtra("fromNotification", true);

                TaskStackBuilder taskStackBuilder = TaskStackBuilder.create(this);

                taskStackBuilder.addNextIntentWithParentStack(notificationIntent);

                // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces
                // its extras on every update.
                PendingIntent pendingIntent = taskStackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

                // The builder is reused across updates until cancelNotification() drops it.
                if (null == mNotificationBuilder) {
                    mNotificationBuilder = new NotificationCompat.Builder(this, CHANNEL_ID)
                            .setSmallIcon(R.drawable.ic_audiotrack_white_24dp)
                            .setOngoing(true)
                            .setCategory(Notification.CATEGORY_TRANSPORT)
                            .setPriority(Notification.PRIORITY_LOW);
                }

                mNotificationBuilder.setTicker(tickerText);
                mNotificationBuilder.setContentTitle(getString(R.string.app_name));
                mNotificationBuilder.setContentText(text);
                mNotificationBuilder.setContentIntent(pendingIntent);

                // Show the notification
                startForeground(getNotificationId(), mNotificationBuilder.build());
            } catch (ClassNotFoundException cnfe) {
                cnfe.printStackTrace();
            }
        }
    }

    void updateNotification(String text) {
        updateNotification(text, null);
    }

    int getNotificationId() {
        // startForeground() and notify() use the same ID, so updates replace the foreground
        // notification.
        return 1;
    }

    /**
     * Helper method for updating the notification. The notification opens the playlist's Activity.
     *
     * @param text       notification text to display
     * @param tickerText ticker text to display
     */
    void updateNotification(String text, String tickerText) {
        if (null != mPlaylist) {
            String activityClassName = mPlaylist.getActivityClassName();

            // Creates PendingIntent that launches the playlist's Activity.
            try {
                Class playlistClass = Class.forName(activityClassName);

                Intent notificationIntent = new Intent(this, playlistClass);

                notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);

                if ((2 == mPlayerType) || activityClassName.endsWith("_Episode")) {
                    notificationIntent.putExtra("TRACK_INDEX", mPlaylist.getCurrentTrack());
                }

                notificationIntent.putExtra("fromNotification", true);

                TaskStackBuilder taskStackBuilder = TaskStackBuilder.create(this);

                taskStackBuilder.addNextIntentWithParentStack(notificationIntent);

                PendingIntent pendingIntent = taskStackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

                if (null == mNotificationBuilder) {
                    mNotificationBuilder = new NotificationCompat.Builder(this, CHANNEL_ID)
                            .setSmallIcon(R.drawable.ic_audiotrack_white_24dp)
                            .setOngoing(true)
                            .setCategory(Notification.CATEGORY_TRANSPORT)
                            .setPriority(Notification.PRIORITY_LOW);
                }

                mNotificationBuilder.setTicker(tickerText);
                mNotificationBuilder.setContentTitle(getString(R.string.app_name));
                mNotificationBuilder.setContentText(text);
                mNotificationBuilder.setContentIntent(pendingIntent);

                // Show the notification
                mNotificationManager.notify(getNotificationId(), mNotificationBuilder.build());
            } catch (ClassNotFoundException cnfe) {
                cnfe.printStackTrace();
            }
        }
    }

    /**
     * Cancel the notification and drop its builder.
     */
    private void cancelNotification() {
        // Dropping the builder makes the next notification start from fresh settings, ticker
        // included.
        mNotificationManager.cancel(getNotificationId());
        mNotificationBuilder = null;
    }

    /**
     * Releases resources: leaves the foreground, cancels metadata tasks, releases the
     * Wi-Fi lock and, if specified, the media player.
     *
     * @param releasePlayer      true if the player should be released
     * @param removeNotification true if the notification should be removed
     */
    void relaxResources(boolean releasePlayer, boolean removeNotification) {
        // Leaving the foreground happens even when the player is kept. removeNotification decides
        // whether the notification disappears as well.
        stopForeground(removeNotification);

        // If the task for reading Shoutcast metadata was running, cancel it.
        removeIcyMetadataTaskStarter();
        cancelIcyMetadataTask();

        // If the task for reading 7.html data task was running, cancel it.
        removeSevenTaskStarter();
        cancelSevenTask();

        // Stop and release the media player, if it's available
        if (releasePlayer && (null != mPlayer)) {
            // stop() only when playing, and reset() only when the wrapper allows it, so release()
            // is reached without the player throwing for being in the wrong state.
            if (mPlayer.isPlaying() && mPlayer.canPerform(MediaPlayerWrapper.Action.STOP)) {
                mPlayer.stop();
            }

            if (mPlayer.canPerform(MediaPlayerWrapper.Action.RESET)) {
                mPlayer.reset();
            }

            mPlayer.release();
            mPlayer = null;
        }

        // The Wi-Fi lock is released on every relax, including a pause that keeps the player.
        // playCurrentItem() acquires it again for streams.
        if (mWifiLock.isHeld()) {
            mWifiLock.release();
        }
    }

    /**
     * Changes the state of the player.
     */
    protected void setState(State state) {
        mState = state;

        if (null != mPlaylist) {
            mPlaylist.setPlayerState(mState);
        }

        if ((null != mCurrentItem) && (null != mAudioCacheService)) {
            String path = mCurrentItem.getFile();

            if (null != path) {
                // The cache service records a status per file: STOPPED, PLAYING, STREAMING, or
                // PAUSED together with the current position. Only a remote data source, or a
                // streamed item not yet cached when there is no player, counts as STREAMING.
                if (mState == State.Stopped) {
                    mAudioCacheService.setStatus(path, CacheItem.Status.STOPPED);
                } else if (mState == State.Playing) {
                    CacheItem.Status newStatus;

                    if (null != mPlayer) {
                        if (mPlayer.isAssetDataSource()) {
                            newStatus = CacheItem.Status.PLAYING;
                        } else if (mPlayer.isRemoteDataSource()) {
                            newStatus = CacheItem.Status.STREAMING;
                        } else if (mPlayer.isExternalDataSource()) {
                            newStatus = CacheItem.Status.PLAYING;
                        } else if (mPlayer.isDataSourceFromPath(mAudioCacheService.getCacheFolder())) {
                            newStatus = CacheItem.Status.PLAYING;
                        } else {
                            newStatus = CacheItem.Status.PLAYING;
                        }
                    } else {
                        if (mIsStreaming && !mAudioCacheService.isCached(path)) {
                            newStatus = CacheItem.Status.STREAMING;
                        } else {
                            newStatus = CacheItem.Status.PLAYING;
                        }
                    }

                    mAudioCacheService.setStatus(path, newStatus);
                } else if (mState == State.Paused) {
                    if ((null != mPlayer) && mPlayer.canPerform(MediaPlayerWrapper.Action.GET_CURRENT_POSITION)) {
                        int position = mPlayer.getCurrentPosition();

                        mAudioCacheService.setSeekAndStatus(path, position, CacheItem.Status.PAUSED);
                    } else {
                        mAudioCacheService.setStatus(path, CacheItem.Status.PAUSED);
                    }
                }
            }
        }

        // The state is broadcast on every call, even when it has not changed. Callers use this to
        // announce the current item again.
        broadcastStateChange(mState);
    }

    /**
     * Changes the state of the player without notifying other components.
     */
    protected void setStatePrivately(State state) {
        // Use this when other components must not see the change: no broadcast and no cache status
        // update.
        mState = state;

        if (null != mPlaylist) {
            mPlaylist.setPlayerState(mState);
        }
    }

    // Pauses the MediaPlayer only if it is playing or preparing.
    void processPauseIfPlayingRequest() {
        // Unlike processPauseRequest(), this does nothing when stopped, and while playing it does
        // nothing if the player cannot pause.
        if (mState == State.Playing) {
            if ((null != mPlayer) && mPlayer.canPerform(MediaPlayerWrapper.Action.PAUSE)) {
                setState(State.Paused);
                mPlayer.pause();

                if ((null != mAudioCacheService) && (null != mCurrentItem)) {
                    if (mPlayer.canPerform(MediaPlayerWrapper.Action.GET_CURRENT_POSITION)) {
                        mAudioCacheService.setSeek(mCurrentItem.getFile(), mPlayer.getCurrentPosition());
                    }
                }

                // The player is kept so playback can resume. Only foreground status, the metadata
                // tasks, the Wi-Fi lock and focus are given up.
                relaxResources(false, true);
                giveUpAudioFocus();
            }
        } else if (mState == State.Preparing) {
            setState(State.Paused);
            relaxResources(false, true);
            giveUpAudioFocus();
        }
    }

    // Called when user presses the Pause button.
    void processPauseRequest(boolean ignorePauseIfStopped) {
        if (mState == State.Playing) {
            // A pause the player cannot perform changes nothing, not even the state.
            if ((null == mPlayer) || !mPlayer.canPerform(MediaPlayerWrapper.Action.PAUSE)) {
                return;
            }

            setState(State.Paused);
            mPlayer.pause();

            if ((null != mAudioCacheService) && (null != mCurrentItem)) {
                if (mPlayer.canPerform(MediaPlayerWrapper.Action.GET_CURRENT_POSITION)) {
                    mAudioCacheService.setSeek(mCurrentItem.getFile(), mPlayer.getCurrentPosition());
                }
            }
        } else if (mState == State.Preparing) {
            // Pausing during preparation only changes the state. onPrepared() then finds Paused
            // and leaves the player unstarted.
            setState(State.Paused);
        } else {
            // Pause while stopped prepares the current item and leaves it paused, so a later play
            // can resume it. The IGNORE_PAUSE_IF_STOPPED extra skips this and leaves the service
            // stopped.
            if (!ignorePauseIfStopped && (mState == State.Stopped)) {
                if (null != mPlaylist) {
                    mCurrentPlaylistId = mPlaylist.getPlaylistId();
                    mCurrentItem = mPlaylist.getCurrentItem();
                } else {
                    mCurrentPlaylistId = null;
                }

                // Prepare the current item and leave it paused.
                playCurrentItem();
                // This runs right after prepareAsync() has been started. When onPrepared() later
                // sees Paused, it does not start the player. relaxResources(false, …) keeps the
                // prepared player.
                setState(State.Paused);
                relaxResources(false, true);
                giveUpAudioFocus();
            }

            // Skip the shared cleanup below: the Stopped branch has already done its own, and
            // other states need none.
            return;
        }

        relaxResources(false, true);
        giveUpAudioFocus();
    }

    void processPlayIfPausedRequest(Intent intent) {
        // Resume only a paused item equal to the one in the Intent. Any other request is ignored.
        if ((mState == State.Paused) && (null != mCurrentItem)) {
            AudioItem audioItem = intent.getParcelableExtra(AUDIO_ITEM);

            // The media service and the media controller may have different instances of AudioItem
            // with identical data:  use equals() method to compare the instances of AudioItem.
            if (mCurrentItem.equals(audioItem)) {
                // Store the position in the cache before playback moves on from it.
                if ((null != mAudioCacheService) && isPlayingOrPaused()) {
                    if (mPlayer.canPerform(MediaPlayerWrapper.Action.GET_CURRENT_POSITION) && mAudioCacheService.containsKey(mCurrentItem.getFile())) {
                        mAudioCacheService.setSeek(mCurrentItem.getFile(), mPlayer.getCurrentPosition());
                    }
                }

                tryToGetAudioFocus();
                mRetryingAfterError = false;
                mRetryingAfterIllegalState = false;

                setState(State.Playing);

                String statusMessage = getSongTitle() + " (" + getString(R.string.audio_notification_playing) + ")";
                setUpAsForeground(statusMessage);

                configAndStartMediaPlayer();
            }
        }
    }

    /**
     * Process Intent to play. If the Intent names a Playlist that is not loaded, ask the
     * PlaylistManager to load it and keep the Intent until it is loaded. Otherwise select
     * the requested track and seek position, and play, resume or restart as needed.
     *
     * @param intent
     */
    void processPlayRequest(Intent intent) {
        String playlistId = intent.getStringExtra(PLAYLIST_ID);

        // If the request names a different playlist, or we don't have a playlist loaded,
        // start the loading process.
        if ((null != playlistId) && ((null == mPlaylist) || !playlistId.equals(mPlaylist.getPlaylistId()))) {
            String statusMessage;
            String titleString = intent.getStringExtra(TITLE);
            PendingIntent loadIntent = intent.getParcelableExtra(PLAYLIST_LOAD_INTENT);
            String prefix = intent.getStringExtra(PLAYLIST_MANAGER_PREFIX);

            // Loading another Playlist needs both the PlaylistManager action prefix and the load
            // PendingIntent. Without them the request is dropped by the return below.
            if (null != prefix && null != loadIntent) {
                if (null != titleString) {
                    statusMessage = titleString + " (" + getString(R.string.audio_notification_loading) + ")";
                } else {
                    statusMessage = "(" + getString(R.string.audio_notification_loading) + ")";
                }

                setUpAsForeground(statusMessage);
                int newPlayerType = intent.getIntExtra(AudioService.PLAYER_TYPE, -1);
                if (newPlayerType != -1) {
                    setPlayerType(newPlayerType);
                    setUseAudioCache(newPlayerType == 2);
                }

                // The request is kept until the PlaylistManager answers. PlaylistManagerReceiver,
                // or onServiceConnected() if the cache is still binding, processes it again.
                mPendingPlayIntent = intent;

                // Listen for the PlaylistManager's responses.
                registerPlaylistManagerReceiver(prefix);

                // Use the PendingIntent in order to get the PlaylistManager to load a different Playlist
                try {
                    // If the PendingIntent was cancelled, the pending request and the receiver
                    // are dropped and the error is reported.
                    loadIntent.send();
                } catch (PendingIntent.CanceledException ce) {
                    mPendingPlayIntent = null;
                    unregisterPlaylistManagerReceiver();
                    handleError(getString(R.string.error_nothing_to_play));
                }
            }

            return;
        }

        // Store the position of the current item in the cache before the request may switch
        // tracks.
        if ((null != mAudioCacheService) && (null != mCurrentItem) && isPlayingOrPaused()) {
            if (mPlayer.canPerform(MediaPlayerWrapper.Action.GET_CURRENT_POSITION) && mAudioCacheService.containsKey(mCurrentItem.getFile())) {
                mAudioCacheService.setSeek(mCurrentItem.getFile(), mPlayer.getCurrentPosition());
            }
        }

        boolean previouslyStarted = false;  // A track index was given.
        int trackIndex = intent.getIntExtra(TRACK_INDEX, -1);
        boolean haveSameTrack = false;
        boolean trackChanged = false;
        // A seek of 0 counts as no seek request, so mSeekTo only changes for positive values.
        int seekTo = intent.getIntExtra(SEEK_TO, 0);
        int playerType = intent.getIntExtra(PLAYER_TYPE, -1);

        if (playerType != -1) {
            setPlayerType(playerType);
            setUseAudioCache(playerType == 2);
        }

        if (seekTo > 0) {
            mSeekTo = seekTo;
        }

        // We still need to get audio focus for playing to use it.
        tryToGetAudioFocus();

        // Reset flag after we start attempt to play a new item.
        // The flag is used to help us interpret errors from the media player.
        mRetryingAfterError = false;
        mRetryingAfterIllegalState = false;

        // A play request that arrives during preparation keeps that preparation only if it is for
        // the Playlist's current item. Any other preparation is dropped by switching to a new
        // media player. mState is assigned directly, so no state broadcast or cache status update
        // goes out for this internal reset.
        if ((mState == State.Preparing) && (null != mPlayer)) {
            // Stop preparing a previous item if it is not the Playlist's current item.
            if (!alreadyPreparingTheCurrentItemInPlaylist()) {
                mPlayer.getNewMediaPlayer();
                mState = State.Stopped;
            }
        }

        if (trackIndex != -1) {
            previouslyStarted = true;
            haveSameTrack = currentTrackHasSameFileAsPlaylistTrack(trackIndex);
        }

        // trackChanged means the Playlist index differs, even when the file is the same.
        if ((trackIndex != -1) && ((null == mPlaylist) || (mPlaylist.getCurrentTrack() != trackIndex))) {
            trackChanged = true;
        }

        if ((null != mPlaylist) && (trackIndex != -1)) {
            setCurrentTrack(trackIndex);
        }

        // Resume the paused item only when the request names no track (index -1) or a track whose
        // file matches the current item. Otherwise the next branch starts the requested track from
        // scratch.
        if ((mState == State.Paused) && (null != mCurrentItem) && ((trackIndex == -1) || haveSameTrack)) {
            // Seek if the requested track has the same file as the current item and a different index.
            if (haveSameTrack && previouslyStarted && !isShoutcast() && trackChanged && (null != mPlayer) && mPlayer.canPerform(MediaPlayerWrapper.Action.SEEK_TO) && seekTo >= 0) {
                // Two Playlist tracks with the same file but different indexes: move within the
                // file instead of preparing it again.
                mPlayer.seekTo(seekTo);
                broadcastPositionChanged(seekTo);
            }

            resumePlaybackFromPaused(previouslyStarted, haveSameTrack);
        } else if (mState == State.Playing) {
            // A play request without a track index while already playing changes nothing.
            if (trackIndex != -1) {
                // Seek if the requested track has the same file as the current item and a different index.
                if (haveSameTrack && previouslyStarted && !isShoutcast() && trackChanged && (null != mPlayer) && mPlayer.canPerform(MediaPlayerWrapper.Action.SEEK_TO) && seekTo >= 0) {
                    mPlayer.seekTo(seekTo);
                    broadcastPositionChanged(seekTo);
                }

                playCurrentTrackInPlaylist(haveSameTrack);

                // Broadcast the state again after switching tracks, but only if the switch did not
                // move the service to Preparing or Stopped.
                if (mState == State.Playing) {
                    setState(State.Playing);
                }
            }
        } else if ((mState == State.Stopped) || (mState == State.Preparing) || playlistHasChanged()) {
            // From Stopped or Preparing, make sure the Playlist has a current track before
            // playing.
            advanceToNextIfNoTrack();
            playCurrentTrackInPlaylist();
        }
    }

    /**
     * Determines if the AudioItem in mCurrentItem has the same file as the Playlist's track
     * at the given index.
     */
    private boolean currentTrackHasSameFileAsPlaylistTrack(int trackIndex) {
        return (null != mPlaylist) && AudioItem.haveSameFile(mCurrentItem, mPlaylist.getItem(trackIndex));
    }

    /**
     * Skips to the next track in the Playlist.
     */
    void processSkipRequest() {
        // Cancel preparation of previous track. The control may be clicked multiple times
        // by a very active user.
        if (mState == State.Preparing) {
            // A skip during preparation drops that preparation. State goes to Stopped without a
            // broadcast, so the branch below plays the next track from scratch.
            if (null != mPlayer) {
                mPlayer.getNewMediaPlayer();
                mState = State.Stopped;
            }
        }

        if ((null != mPlaylist) && ((mState == State.Playing) || (mState == State.Paused))) {
            mPlaylist.advanceToNextTrack(Playlist.AdvanceType.MANUAL);

            boolean haveSameFile = AudioItem.haveSameFile(mCurrentItem, mPlaylist.getCurrentItem());

            // When the next track has the same file, seek to 0 here because
            // playCurrentTrackInPlaylist(true) will not prepare it again.
            if (haveSameFile && !isShoutcast() && (null != mPlayer) && mPlayer.canPerform(MediaPlayerWrapper.Action.SEEK_TO)) {
                mPlayer.seekTo(0);
                broadcastPositionChanged(0);
            }

            playCurrentTrackInPlaylist(haveSameFile);
        } else {
            // Not playing or paused: playNextTrackInPlaylist() advances the Playlist and plays, or
            // reports that nothing is there to play.
            playNextTrackInPlaylist();
        }
    }

    /**
     * Stops playback if playing, paused or preparing, and stops the service.
     */
    void processStopRequest() {
        // A stop in any other state is ignored. stopSelf() ends the service only after the player,
        // notification, focus and Wi-Fi lock are released.
        if ((mState == State.Playing) || (mState == State.Paused) || (mState == State.Preparing)) {
            setState(State.Stopped);

            // If the task for reading Shoutcast metadata was running, cancel it.
            cancelIcyMetadataTask();
            cancelMediaMetadataTask();
            cancelSevenTask();

            // Reset the cached seek position of the audio file.
            if ((null != mAudioCacheService) && (null != mCurrentItem)) {
                mAudioCacheService.setSeek(mCurrentItem.getFile(), 0);
            }

            relaxResources(true, true);
            giveUpAudioFocus();
            stopSelf();
            // Sent after the stop, so receivers get the text for the Stopped state.
            broadcastNowPlayingTextChanged();
        }
    }

    // Goes back to the start of the current track or to the previous track.
    void processRewindRequest() {
        // Cancel preparation of previous track. The control may be clicked multiple times
        // by a very active user.
        if ((mState == State.Preparing) && (null != mPlayer)) {
            mPlayer.getNewMediaPlayer();
            mState = State.Stopped;
        }

        if (((mState == State.Playing) || (mState == State.Paused))) {
            // Go to the previous track if near the beginning of the track or playing a stream.
            if ((null != mPlaylist) && (isShoutcast() || ((null == mPlayer) || (mPlayer.getCurrentPosition() < REWIND_THRESHOLD)))) {
                mPlaylist.goToPreviousTrack();

                boolean haveSameFile = AudioItem.haveSameFile(mCurrentItem, mPlaylist.getCurrentItem());

                if (haveSameFile && !isShoutcast() && (null != mPlayer) && mPlayer.canPerform(MediaPlayerWrapper.Action.SEEK_TO)) {
                    mPlayer.seekTo(0);
                    broadcastPositionChanged(0);
                }

                playCurrentTrackInPlaylist(haveSameFile);
            } else {
                if ((null != mPlayer) && mPlayer.canPerform(MediaPlayerWrapper.Action.SEEK_TO)) {
                    mPlayer.seekTo(0);
                    broadcastPositionChanged(0);
                }

                // Rewind from paused restarts at 0 and resumes playback. Rewind while playing only
                // seeks.
                if (mState == State.Paused) {
                    tryToGetAudioFocus();
                    setState(State.Playing);

                    String statusMessage = getSongTitle() + " (" + getString(R.string.audio_notification_playing) + ")";
                    setUpAsForeground(statusMessage);

                    configAndStartMediaPlayer();
                }
            }
        } else if (null != mPlaylist) {
            // Stopped with a Playlist: step back and play that track.
            mPlaylist.goToPreviousTrack();
            playCurrentTrackInPlaylist();
        }
    }

    // Plays the URL given as the Intent's data.
    void processUrlRequest(Intent intent) {
        // A URL request is ignored while Preparing.
        if ((mState == State.Playing) || (mState == State.Paused) || (mState == State.Stopped)) {
            tryToGetAudioFocus();
            playFromUrl(intent.getData().toString(), intent.getStringExtra(TITLE), intent.getStringExtra(DESCRIPTION));
        }
    }

    // Plays the given URL.
    void processUrlRequest(String url, String title, String description) {
        if ((mState == State.Playing) || (mState == State.Paused) || (mState == State.Stopped)) {
            tryToGetAudioFocus();
            playFromUrl(url, title, description);
        }
    }

    // Creates an AudioItem for the URL and plays it.
    void playFromUrl(String url, String title, String description) {
        mCurrentItem = new AudioItem.Builder()
                .setFile(url)
                .setTitle(title)
                .setDescription(description)
                .setTrackType(AudioItem.TrackType.URI)
                .build();

        setCurrentTrack(-2);    // Doesn't correspond to a Track in the Playlist
        tryToGetAudioFocus();
        playCurrentItem();
    }

    // Requests audio focus if we don't have it.
    void tryToGetAudioFocus() {
        if (Build.VERSION.SDK_INT >= 26) {
            // Focus is only requested when not held. A refused request leaves mAudioFocus
            // unchanged.
            if ((mAudioFocus != AudioFocus.Focused) && (null != mAudioFocusHelper) && mAudioFocusHelper.requestFocus(getFocusRequest())) {
                mAudioFocus = AudioFocus.Focused;
            }
        } else {
            if ((mAudioFocus != AudioFocus.Focused) && (null != mAudioFocusHelper) && mAudioFocusHelper.requestFocus(AudioManager.AUDIOFOCUS_GAIN)) {
                mAudioFocus = AudioFocus.Focused;
            }
        }
    }

    // Call the following method to give up audio focus.
    void giveUpAudioFocus() {
        if (Build.VERSION.SDK_INT >= 26) {
            // Focus is marked lost only when abandoning succeeds.
            if ((mAudioFocus == AudioFocus.Focused) && (null != mAudioFocusHelper) && mAudioFocusHelper.abandonFocus(getFocusRequest())) {
                mAudioFocus = AudioFocus.NoFocusNoDuck;
            }
        } else {
            if ((mAudioFocus == AudioFocus.Focused) && (null != mAudioFocusHelper) && mAudioFocusHelper.abandonFocus()) {
                mAudioFocus = AudioFocus.NoFocusNoDuck;
            }
        }
    }

    // Configures the media player according to the audio focus and starts it.
    // Without audio focus, a playing player is paused. Otherwise the volume, looping and
    // pending seek are applied and playback starts or resumes.
    void configAndStartMediaPlayer() {
        if (null == mPlayer) {
            return;
        }

        // With focus lost and no ducking allowed, a playing player is paused and marked with
        // mLostFocusWhilePlaying. Nothing else is configured and nothing is started while focus is
        // missing.
        if (mAudioFocus == AudioFocus.NoFocusNoDuck) {
            // If we don't have audio focus and can't duck,
            // we have to pause, even if mState is State.Playing.
            if (mPlayer.isPlaying()) {
                mPlayer.pause();

                if (null != mAudioCacheService) {
                    if ((null != mCurrentItem) && (mPlayer.canPerform(MediaPlayerWrapper.Action.GET_CURRENT_POSITION))) {
                        mAudioCacheService.setSeek(mCurrentItem.getFile(), mPlayer.getCurrentPosition());
                    }
                }

                mLostFocusWhilePlaying = true;
                setState(State.Paused);
                updateNotification(getSongTitle() + " (" + getString(R.string.audio_notification_paused) + ")");
            }

            return;
        }

        // We may play; set the volume depending on whether we must duck.
        if (mAudioFocus == AudioFocus.NoFocusCanDuck) {
            // While ducking, play at DUCK_VOLUME (0.1) instead of pausing.
            if (mPlayer.canPerform(MediaPlayerWrapper.Action.SET_VOLUME)) {
                mPlayer.setVolume(DUCK_VOLUME, DUCK_VOLUME);  // We'll be quiet
            }
        } else {
            // We have full focus, so let's set the volume to full.
            if (mPlayer.canPerform(MediaPlayerWrapper.Action.SET_VOLUME)) {
                mPlayer.setVolume(1f, 1f);
            }
        }

        // Apply the Playlist's repeat mode.
        if ((null != mPlaylist) && mPlayer.canPerform(MediaPlayerWrapper.Action.SET_LOOPING)) {
            // Looping follows the Playlist's repeat mode each time playback is configured.
            mPlayer.setLooping(mPlaylist.getRepeatMode() == Playlist.RepeatMode.ONE_TRACK);
        }

        if (mSeekTo != -1) {
            if (mPlayer.canPerform(MediaPlayerWrapper.Action.SEEK_TO) && (mPlayer.getCurrentPosition() != mSeekTo)) {
                // Set mSeekingTo before seeking so getCurrentPosition() reports the target until
                // onSeekComplete() resets it to -1.
                mSeekingTo = mSeekTo;
                mPlayer.seekTo(mSeekTo);
            }

            // The stored seek is used at most once. It is cleared even when the player could not
            // seek or was already at that position.
            mSeekTo = -1;
        }

        // start() is only called on a player that is not already playing, so calling this method
        // again only reapplies volume, looping and seek.
        if (!mPlayer.isPlaying()) {
            if (mPlayer.canPerform(MediaPlayerWrapper.Action.START)) {
                mPlayer.start();

                // Playback paused by a focus loss has resumed.
                if (mLostFocusWhilePlaying) {
                    setState(State.Playing);
                    updateNotification(getSongTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
                    mLostFocusWhilePlaying = false;
                }
            }
        }

        // Every start or reconfiguration also refreshes the title: Shoutcast streams through the
        // 7.html/Icy tasks, other items from media metadata, but only when they have no title.
        if (null != mCurrentItem) {
            if (mCurrentItem.getTrackType().isShoutcast()) {
                // Start process to get shoutcast metadata
                startSevenTask(mCurrentItem.getFile());
            } else {
                String title = mCurrentItem.getTitle();

                if ((null == title) || (title.length() == 0)) {
                    // Read the title from the media's metadata.
                    setCurrentItemTitleFromMediaMetadata();
                }

            }
        }
    }

    void createMediaPlayerIfNeeded() {
        // Set up MediaPlayer members as necessary.
        if (null == mPlayer) {
            mPlayer = new MediaPlayerWrapper();
            // A partial wake lock keeps the CPU running during playback with the screen off.
            mPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
            mPlayer.setOnPreparedListener(this);   // Called when media player is done preparing.
            mPlayer.setOnCompletionListener(this);
            mPlayer.setOnErrorListener(this);
            mPlayer.setOnSeekCompleteListener(this);
            mPlayer.setOnInfoListener(this);    // Called when buffering starts
        } else {
            // An existing player is reused after reset(), or replaced when it cannot be reset.
            if (mPlayer.canPerform(MediaPlayerWrapper.Action.RESET)) {
                mPlayer.reset();
            } else {
                mPlayer.getNewMediaPlayer();
            }
        }
    }

    /// Resumes playback, checking whether the Playlist's current item has the same file as the current item.
    private void resumePlaybackFromPaused(boolean previouslyStarted) {
        // When no match flag is given, a resume counts as the same track if the Playlist's current
        // item has the same file.
        resumePlaybackFromPaused(previouslyStarted, (null != mPlaylist) && AudioItem.haveSameFile(mCurrentItem, mPlaylist.getCurrentItem()));
    }

    /// Resumes playback of the paused item, or plays the Playlist's current track if it differs.
    private void resumePlaybackFromPaused(boolean previouslyStarted, boolean haveSameTrack) {
        if (null != mPlaylist) {
            // With a given track, reload the current item from the Playlist. A track with another
            // file is played from scratch instead of resumed.
            if (previouslyStarted) {
                mCurrentPlaylistId = mPlaylist.getPlaylistId();
                mCurrentItem = mPlaylist.getCurrentItem();

                if (haveSameTrack && (null != mCurrentItem)) {
                    if (mCurrentItem.getTrackType().isShoutcast()) {
                        // Cancel an Icy task that belongs to another stream, but only while
                        // polling is still allowed for it.
                        if ((mEmptyMetadataCounter < getMaxEmptyMetadatas(this)) && (null != mIcyMetadataTask) && !mIcyMetadataTask.getSpec().equals(mCurrentItem.getFile())) {
                            cancelIcyMetadataTask();
                        }
                    } else {
                        String title = mCurrentItem.getTitle();

                        if ((null != title) && (title.length() > 0)) {
                            broadcastNowPlayingTextChanged();
                        }
                    }
                } else {
                    advanceToNextIfNoTrack();
                    playCurrentTrackInPlaylist();
                    return;
                }
            }

            // Resuming needs focus. Without it, configAndStartMediaPlayer() keeps the player
            // paused.
            tryToGetAudioFocus();
            setState(State.Playing);

            String statusMessage = getSongTitle() + " (" + getString(R.string.audio_notification_playing) + ")";

            setUpAsForeground(statusMessage);
            configAndStartMediaPlayer();
        } else {
            advanceToNextIfNoTrack();
            playCurrentTrackInPlaylist();
        }
    }

    /// Go to the next track in the Playlist if the Playlist has no current track.
    private void advanceToNextIfNoTrack() {
        // -1 means the Playlist has no current track, for example after the last track finished.
        if ((null != mPlaylist) && (mPlaylist.getCurrentTrack() == -1)) {
            mPlaylist.advanceToNextTrack(Playlist.AdvanceType.MANUAL);
        }
    }
    //endregion
}
