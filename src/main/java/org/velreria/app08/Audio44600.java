/*
 * Shows a playlist of audio tracks in a RecyclerView with play, pause, previous, next, shuffle and
 * repeat controls, and plays them through a bound AudioService. The playlist is either built
 * straight from resource arrays or, when it holds expandable items, loaded, expanded and saved by
 * Audio44600_PlaylistManager, which answers through local broadcasts handled by
 * PlaylistManagerReceiver. onStart binds the service and registers the receivers, and onStop
 * saves, unbinds and unregisters, so the two must stay paired. mPlaylist and mService are read by
 * most methods, and isSamePlaylist decides whether the service's state is shown in the controls.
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
 * Both adapters call back into this activity: a row tap arrives in itemClicked and a long press in
 * createContextMenu, each with the row position. That position is later carried as the context
 * menu item id.
 */
public class Audio44600 extends AndromoActivity
	implements View.OnClickListener, AudioAdapter.CreateContextMenuListener, AudioAdapter.ItemClickListener,
		PodcastAdapter.CreateContextMenuListener, PodcastAdapter.ItemClickListener {

	private static final String TAG = "AudioActivity";
	private static final String ACTIVITY_TYPE = "Audio";
    /**
     * getPreferences() picks AUDIO_PREFS_NAME when isInAudioMode is true and SOUNDBOARD_PREFS_NAME
     * otherwise. The shuffle and repeat keys are stored in that file, which is separate from the
     * activity's own preferences that hold the list position.
     */
    public static final String AUDIO_PREFS_NAME = "org.velreria.app08.AudioActivity";
    public static final String SOUNDBOARD_PREFS_NAME = "org.velreria.app08.SoundBoardActivity";
	private static final String PLAYLIST = "PLAYLIST";
    /**
     * Each time the cache connection is made, the cache service is pointed at CACHE_FILENAME, and
     * the entries kept under OLD_CACHE_FILENAME are merged in and that file deleted. A LOADED
     * broadcast naming either file triggers a cache refresh.
     */
    private static final String CACHE_FILENAME = "audio_cache.dat";
    public static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    public static final String REPEAT_MODE = "REPEAT_MODE";
    private static final String OLD_CACHE_FILENAME = "Audio44600_cache.dat";
    private static final String SHOWING_TRACK_INFO = "SHOWING_TRACK_INFO";

    // Make sure to document the data attached to these if any items change
    private static final int ID_CONTEXT_MENU_RINGTONE = 1;
    /**
     * These values are used as the menu group id, not the item id. The item id carries the row
     * position, and onContextItemSelected switches on the group id to pick the action.
     */
    private static final int ID_CONTEXT_MENU_NOTIFICATION_SOUND = 2;
    private static final int ID_CONTEXT_MENU_ALARM_SOUND = 3;
    private static final int ID_CONTEXT_MENU_SHARE = 4;
    private static final int ID_CONTEXT_MENU_STOP_PLAYBACK = 5;
    private static final int ID_CONTEXT_MENU_TRACK_INFO = 6;

    /**
     * Download and transport actions are added only in podcast mode. They share the same
     * getGroupId switch as the values above, so every id in both sets must stay distinct.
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

	/**
	 * Each request code also names the pending action. Codes 1, 2 and 3 map to the ringtone,
	 * notification and alarm types in requestWriteExternalStoragePermission and in
	 * onRequestPermissionsResult.
	 */
	private static final int REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE = 1;
	private static final int REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION = 2;
	private static final int REQUEST_WRITE_EXTERNAL_STORAGE_ALARM = 3;
    /**
     * Request code for the system write-settings screen. Its result is handled in
     * onActivityResult, not in the permission callback.
     */
    private static final int SYSTEM_SETTINGS_WRITE_REQUEST = 50;
    /**
     * Shown in both time fields when the position or duration is -1, on Preparing and Stopped
     * states, and in the idle state set by attachSeekBar.
     */
    private static final String INITIAL_COUNTER_STRING = "0:00";

    /**
     * Ids for the showDialog API. DIALOG_GETTING_TRACK_INFO shows a spinner and starts the
     * metadata fetch from onPrepareDialog, and DIALOG_TRACK_INFO then shows the collected fields.
     */
    private static final int DIALOG_LOADING = 1;
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    private static final int EPISODE_ACTIVITY_RESULT = 1;

    // One day.
    static final long MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24;
    /**
     * Player type handed to AudioService with every playlist handoff and play intent. It is
     * constant for this activity.
     */
    private static final int mPlayerType = 0;

    /**
     * Stays -1 until onCreate looks up this class's position in the activity class array. It then
     * selects the title used as the share fallback text.
     */
    int mActivityIndex = -1;
    /**
     * Together with mPermissionRequestPosition, this remembers which ringtone type and which row a
     * pending permission or settings request is for, because the answer arrives in a later
     * callback. -1 means nothing is pending, and each decline, cancel or completion resets both
     * fields.
     */
    private int mPermissionRequestType = -1;
    private int mPermissionRequestPosition = -1;
    /**
     * Static, so every instance shares it. isParentReachable delegates to it.
     */
    private static ParentCheck mParentCheck = new ParentCheck();
    /**
     * Combined with canDownload, this decides whether the download entries appear in the podcast
     * context menu.
     */
    private static boolean mDownloadEnabled = true;
    /**
     * Read again from PodcastPreferences at every onStart.
     */
    private PlayMode mDefaultPlayMode = PlayMode.STREAM;
    /**
     * A single reused toast, so rapid shuffle and repeat taps replace the shown message instead of
     * queuing several toasts.
     */
    private Toast mToast = null;
    private int mediaControlsBackgroundColor;
    /**
     * Tint for the enabled controls. setMediaControlColors replaces it in onCreate, and again when
     * onToolbarSwatchReady supplies a colour.
     */
    private int mediaControlsColor = -536870913;
    /**
     * Tint for the shuffle and repeat indicators when their mode is off. It is derived from the
     * enabled tint through the toolbar theme.
     */
    private int mediaControlsColorDisabled = -536870913;

    protected RecyclerView mRecyclerView;
    protected LinearLayoutManager mLayoutManager;

    /**
     * mService is set only in onServiceConnected and cleared only in onDestroy. Because unbinding
     * does not clear it, it can still point at the service after onStop.
     */
    private AudioService mService;
    private boolean mBound = false; // A flag indicating whether we have called bind on the service.
	/**
	 * True from the bind call until the connection arrives. It stops bindToAudioService from
	 * binding a second time, and lets unbindFromAudioService undo a bind that is still pending.
	 */
	private boolean mBinding = false;
    /**
     * The activity's working playlist. When the service already holds a playlist with the same
     * playlist id, the connection replaces this field with the service's instance.
     */
    private Playlist mPlaylist;
    /**
     * Cleared in onCreate. When true, the service connection or initializeList plays track 0 and
     * then clears it again.
     */
    private boolean mAutoplayFirstTrack;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in the next onPause.
     */
    private boolean mOrientationChanging;

    private ImageButton mPlayButton;
    private ImageButton mPauseButton;
    private SeekBar mSeekBar;
    private TextView mTitle;
    private TextView mTimeCurrent;
    private TextView mTimeTotal;
    /**
     * Last text put into the title view. It is kept even when the view is missing, saved across
     * recreation, and compared with the no_track string to decide whether the title should be
     * replaced or cleared.
     */
    private String mStatusText;

    // Retrieve track info.
    private View mTrackInfoView;
    /**
     * True while the track-info dialog is up. Together with the mTrackInfo strings, it is saved in
     * onSaveInstanceState so the dialog's content survives recreation.
     */
    private boolean mShowingTrackInfo;
    private String mTrackInfoTitle;
    private String mTrackInfoAlbum;
    private String mTrackInfoArtist;
    private String mTrackInfoYear;
    private String mTrackInfoShoutcast;
    private String mTrackInfoDescription;
    /**
     * Scroll offset of the dialog's scrollview. It is captured on save and reapplied after the
     * description text is set.
     */
    private int mTrackInfoScrollY;
    /**
     * The item whose info is being fetched. A non-null value after recreation means a fetch was in
     * progress, and onCreate then loads the playlist with a max age of 0 instead of one day.
     */
    private AudioItem mGettingTrackInfo;
    /**
     * Holds the address of the last item for which SevenTask reported ERROR_BAD_SPEC or
     * ERROR_NO_SEVEN_HTML. canTry7Html refuses that address, so the fetch is skipped and empty
     * data is shown instead.
     */
    private volatile String mLastBad7Html;
    /**
     * The running metadata task. It is kept so that cancelling the progress dialog, or onDestroy,
     * can cancel it.
     */
    private CancellableTask mTrackInfoMetadataTask;

    /**
     * Flipped on each blink tick, so the current-time view alternates between visible and
     * invisible.
     */
    private boolean blinkOn = false;
    /**
     * Set when startProgress runs before the refresh menu item exists. onCreateOptionsMenu then
     * starts the progress once mRefresh has been found.
     */
    private boolean mStartProgressWhenActionReady;
    private MenuItem mRefresh;
    /**
     * True only for expandable playlists. It decides whether the refresh item stays in the options
     * menu.
     */
    private boolean mNeedRefreshAction;
    /**
     * True when the track arrays contain expandable items. It selects loading through the playlist
     * manager instead of a direct build, makes onStop save the playlist, and makes onRestart
     * reload or re-expand it.
     */
    private boolean mPlaylistIsExpandable;

	/**
	 * The ringtone, notification and alarm context entries are all switched off. If the ringtone
	 * flag is turned on, its entry still needs isPhone to appear.
	 */
	private boolean bContextRingtoneEnabled = false;
	private boolean bContextNotificationSoundEnabled = false;
	private boolean bContextAlarmSoundEnabled = false;

    /**
     * Controls the share entry in the long-press menu. bOptionsMenuShareEnabled below controls the
     * toolbar share action.
     */
    private boolean bContextShareEnabled = true;

	private boolean bOptionsMenuShareEnabled = true;

    /**
     * Display rotation recorded in onCreate.
     */
    private int mOriginalRotation = -1;

    /**
     * Each receiver field is null while unregistered. The register methods create and register a
     * receiver only when its field is null, so repeated onStart calls cannot register it twice.
     */
    private AudioServiceReceiver mAudioServiceReceiver;
	private PlaylistManagerReceiver mPlaylistManagerReceiver;
    private AudioCacheServiceReceiver mAudioCacheServiceReceiver;
    private SetRingtoneReceiver mSetRingtoneReceiver;
    /**
     * Handler for the main thread, used to post dialog changes from task callbacks.
     */
    private final Handler mHandler = new Handler();

    /**
     * Track index taken from the AutoPlayTrack extra. The first connection or initializeList run
     * that sees it resets it to -1, so it is used once.
     */
    private int mAutoPlayTrack = -1;
    private AudioCache mAudioCache;
    private AudioCacheService mAudioCacheService;
    /**
     * mBindingToCache marks a pending bind, and mBoundToCache marks a completed one. Together they
     * keep bindToAudioCache from binding twice.
     */
    private boolean mBindingToCache;
    private boolean mBoundToCache;
    private RefreshAudioCacheTask mRefreshAudioCacheTask;
    /**
     * Every receiver in this class is registered on this in-process manager, so it only sees
     * broadcasts sent through LocalBroadcastManager.
     */
    private android.support.v4.content.LocalBroadcastManager localBroadcastManager;

    /**
     * Builds the UI and restores the track-info and progress state, then obtains a playlist in one
     * of three ways. If the playlist manager is idle and the arrays hold expandable items, it
     * starts a load. If the arrays are not expandable, it builds the playlist directly and fills
     * the list. If the manager is already loading or expanding, it only restores the flags and
     * waits for the manager's broadcast. Binding to the service waits for onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set here, because the receivers are registered on it in onStart.
        localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);

        setToolbarTitle(org.velreria.app08.R.string.Audio44600_activity_title);

        // Initialize UI controls
        initializeActivity();

        // Initialize the list view.
        mRecyclerView = (RecyclerView) findViewById(org.velreria.app08.R.id.recycler);
        // Use this setting to improve performance if contents of list don't change size.
        mRecyclerView.setHasFixedSize(true);
        mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);

        // mActivityIndex may already have been set, so it is only looked up while still -1.
        if (mActivityIndex == -1) {
            mActivityIndex = ActionBarUtils.getActivityIndexFromClassNamesArray(this, org.velreria.app08.R.array.activity_000_classes);
        }

        // Becomes true when a track-info fetch was in progress at the time the state was saved.
        boolean showingTrackInfo = false;

        // Restores the track-info dialog data and the status text. The keys match those written in
        // onSaveInstanceState.
        if (savedInstanceState != null) {
            mShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            mLastBad7Html = savedInstanceState.getString("LastBad7Html");
            mGettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
            showingTrackInfo = mGettingTrackInfo != null;
            mTrackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            mTrackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            mTrackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            mTrackInfoYear = savedInstanceState.getString("TrackInfoYear");
            mTrackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            mTrackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            mTrackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            mStatusText = savedInstanceState.getString("StatusText");
            // Shows the restored title at once, so the controls display it before the service
            // connects.
            if (mStatusText != null) {
                setStatusText(mStatusText);
            }
            mStartProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            mNeedRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            mPlaylistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // Defaults to -1 when the extra is absent, which means no autoplay.
            mAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Nothing here asks for the first track to play automatically. Only AutoPlayTrack can
        // start playback on open.
        mAutoplayFirstTrack = false;

        // No new load is started while the manager is busy. Its PLAYLIST_LOADED or
        // PLAYLIST_EXPANDED broadcast will deliver the playlist instead.
        if (!Audio44600_PlaylistManager.isLoadingOrExpanding(this)) {
            mPlaylistIsExpandable = Playlist.arrayContainsExpandableItems(
                    this,
                    org.velreria.app08.R.array.Audio44600_track_types,
                    org.velreria.app08.R.array.Audio44600_track_files);
            if (mPlaylistIsExpandable) {
                mNeedRefreshAction = true;
                // Load the expanded playlist.
                long maxAgeMillisecs = !mShowingTrackInfo && !showingTrackInfo ?
                        MAX_AGE_MILLISECS : 0L;
                // With no track-info dialog shown or being fetched, a saved playlist up to one day
                // old is accepted. Otherwise a max age of 0 is passed.
                loadPlaylist(maxAgeMillisecs);
            } else {
                // Build a new playlist from the track listing.
                mPlaylist = new Playlist.Builder(this)
                    .setFolder("Audio44600/playlist_360840_57219_44600")
                    .setItems(
                        this,
                        org.velreria.app08.R.array.Audio44600_track_files,
                        org.velreria.app08.R.array.Audio44600_track_titles,
                        org.velreria.app08.R.array.Audio44600_track_descriptions,
                        org.velreria.app08.R.array.Audio44600_track_types
                    )
                    .setPlaybackMode(getPlaybackMode())
                    .setPlaylistMode(getPlaylistMode())
                    .setRepeatMode(getRepeatMode())
                    .setActivityClassName(getActivityClassNameForPlaylist())
                    .build();
                // mService is always null this early in onCreate, so only the adapter and scroll
                // position are set up here. Autoplay waits for the service connection.
                initializeList();
            }
        } else {
            // On a fresh start the flags were not restored, so they are computed from the arrays.
            // After recreation, the saved values are kept.
            if (savedInstanceState == null) {
                mNeedRefreshAction = mPlaylistIsExpandable =
                        Playlist.arrayContainsExpandableItems(this,
                                R.array.Audio44600_track_types,
                                R.array.Audio44600_track_files);
            }
            // Shows the refresh progress if an expansion is already running. startProgress defers
            // it if the menu item does not exist yet.
            if (Audio44600_PlaylistManager.isExpanding(this)) {
                startProgress();
            }
        }

        // While this activity is in front, the hardware volume keys adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout llAdLayout = (LinearLayout) findViewById(org.velreria.app08.R.id.contentAdLayout);
        AdManager.insertBannerAd(this, llAdLayout, false);

        // Records the display rotation; no display leaves mOriginalRotation at -1.
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            mOriginalRotation = display.getRotation();
        }

        // -1 means no colour was given, so the toolbar theme's primary text colour is used until
        // onToolbarSwatchReady supplies one.
        setMediaControlColors(-1);
    }

    /**
     * Receives the toolbar palette colours. The background colour goes to the controls bar, and
     * the text colour tints the icons and labels.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        setMediaControlsBackgroundColor(backgroundColor);
        setMediaControlColors(textColor);
    }

    /**
     * -1 is treated as no colour and leaves the background unchanged. The colour is applied only
     * if the music_controls view is found.
     */
    private void setMediaControlsBackgroundColor(int mediaControlsBackgroundColor) {
        if (mediaControlsBackgroundColor != -1) {
            this.mediaControlsBackgroundColor = mediaControlsBackgroundColor;

            LinearLayout linearLayout = (LinearLayout) findViewById(org.velreria.app08.R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.mediaControlsBackgroundColor);
            }
        }
    }

    /**
     * Chooses the enabled tint (the given colour, or the theme's text colour for -1), derives the
     * disabled tint from the toolbar theme, then tints each control that exists. Play, pause,
     * prev, next, the title and both time labels get the enabled tint. Shuffle and repeat get the
     * disabled tint until initializeIndicators recolours them for their modes.
     */
    private void setMediaControlColors(int mediaControlsColor) {
        if (mediaControlsColor == -1) {
            // No color given, so use the primary text color of the toolbar theme.
            int toolbarTheme = ThemeUtils.getResourceId(this, org.velreria.app08.R.attr.toolbar_theme);
            // If the theme attribute is missing, the previous mediaControlsColor is kept.
            if (toolbarTheme != 0) {
                this.mediaControlsColor = ThemeUtils.getTextColorPrimary(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            this.mediaControlsColor = mediaControlsColor;
        }

        // The disabled tint starts as the enabled one and stays that way when there is no toolbar
        // theme to compute it from.
        mediaControlsColorDisabled = this.mediaControlsColor;
        int toolbarTheme = ThemeUtils.getResourceId(this, org.velreria.app08.R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            mediaControlsColorDisabled =
                    ThemeUtils.getDisabledColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.mediaControlsColor);
        }

        // Repaint the controls which state may change
        ImageView play = (ImageView) findViewById(org.velreria.app08.R.id.play);
        if (play != null) {
            play.setColorFilter(this.mediaControlsColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView) findViewById(org.velreria.app08.R.id.pause);
        if (pause != null) {
            pause.setColorFilter(this.mediaControlsColor, PorterDuff.Mode.SRC_IN);
        }

        TextView track_title = (TextView) findViewById(org.velreria.app08.R.id.track_title);
        if (track_title != null) {
            track_title.setTextColor(this.mediaControlsColor);
        }

        TextView time_current = (TextView) findViewById(org.velreria.app08.R.id.time_current);
        if (time_current != null) {
            time_current.setTextColor(this.mediaControlsColor);
        }

        ImageView prev = (ImageView) findViewById(org.velreria.app08.R.id.prev);
        if (prev != null) {
            prev.setColorFilter(this.mediaControlsColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView next = (ImageView) findViewById(org.velreria.app08.R.id.next);
        if (next != null) {
            next.setColorFilter(this.mediaControlsColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView indicator_shuffle = (ImageView) findViewById(org.velreria.app08.R.id.indicator_shuffle);
        if (indicator_shuffle != null) {
            indicator_shuffle.setColorFilter(mediaControlsColorDisabled, PorterDuff.Mode.SRC_IN);
        }

        ImageView indicator_repeat = (ImageView) findViewById(org.velreria.app08.R.id.indicator_repeat);
        if (indicator_repeat != null) {
            indicator_repeat.setColorFilter(mediaControlsColorDisabled, PorterDuff.Mode.SRC_IN);
        }

        TextView time_total = (TextView) findViewById(org.velreria.app08.R.id.time_total);
        if (time_total != null) {
            time_total.setTextColor(this.mediaControlsColor);
        }
    }

    /**
     * Inflates the controls bar into its ViewStub when in audio mode, then sends clicks on play,
     * pause, prev, next, shuffle and repeat to onClick. The null checks let layouts that lack some
     * of these buttons still work.
     */
    private void initializeActivity() {
        // Inflate the music controls layout only in audio mode.
        if (isInAudioMode()) {
            ViewStub viewStubMusicControls = (ViewStub) findViewById(org.velreria.app08.R.id.music_controls);
            if (viewStubMusicControls != null) {
                viewStubMusicControls.setLayoutResource(org.velreria.app08.R.layout.music_controls);
                // NO_ID keeps the inflated root's own id instead of giving it the stub's id.
                viewStubMusicControls.setInflatedId(ViewStub.NO_ID);
                View viewStubControls = viewStubMusicControls.inflate();
                // If inflation produced no view, the stub is hidden.
                if (viewStubControls == null) {
                    viewStubMusicControls.setVisibility(View.GONE);
                }
            }
        }

        // The play and pause buttons are cached in fields, so later calls skip the lookup.
        // updatePlayPauseMediaButtons reuses the same fields.
        if (mPlayButton == null) {
            mPlayButton = (ImageButton) findViewById(org.velreria.app08.R.id.play);
        }
        if (mPlayButton != null)
            mPlayButton.setOnClickListener(this);
        if (mPauseButton == null)
            mPauseButton = (ImageButton) findViewById(org.velreria.app08.R.id.pause);
        if (mPauseButton != null)
            mPauseButton.setOnClickListener(this);

        ImageButton button = (ImageButton) findViewById(org.velreria.app08.R.id.prev);
        if (button != null)
            button.setOnClickListener(this);
        button = (ImageButton) findViewById(org.velreria.app08.R.id.next);
        if (button != null)
            button.setOnClickListener(this);
        button = (ImageButton) findViewById(org.velreria.app08.R.id.indicator_shuffle);
        if (button != null)
            button.setOnClickListener(this);
        button = (ImageButton) findViewById(org.velreria.app08.R.id.indicator_repeat);
        if (button != null)
            button.setOnClickListener(this);
    }

    /**
     * On the first call this creates the adapter; after that it hands the current playlist to the
     * existing adapter. It then restores the saved scroll position and, when both the playlist and
     * the service exist, starts any pending autoplay. It runs from onCreate and after each
     * playlist broadcast, so it must work with a null service.
     */
    private void initializeList() {
        if (mRecyclerView == null) return;

        if (mRecyclerView.getAdapter() == null) {
			// The podcast adapter also receives mAudioCacheService for per-row download status. It
			// may still be null here, and the cache connection sets it later.
			if (isInPodcastMode()) {
				final PodcastAdapter podcastAdapter = new PodcastAdapter(this,
                        this,
                        this,
                        mPlaylist,
                        mAudioCacheService,
						org.velreria.app08.R.layout.audio_list_row_audio44600);
				mRecyclerView.setAdapter(podcastAdapter);
			} else {
				final AudioAdapter audioAdapter = new AudioAdapter(this,
                        this,
                        this,
                        mPlaylist,
						org.velreria.app08.R.layout.audio_list_row_audio44600);
				mRecyclerView.setAdapter(audioAdapter);
			}
        } else {
			if (isInPodcastMode()) {
				PodcastAdapter podcastAdapter = (PodcastAdapter) mRecyclerView.getAdapter();
				if (podcastAdapter != null) {
					podcastAdapter.setPlaylist(mPlaylist);
					if (mAudioCacheService != null) {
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

        // Restores the scroll position after each adapter set or update, including after playlist
        // reloads.
        setListPositionFromPrefs();

        if (mPlaylist != null && mService != null) {
            if (mAutoPlayTrack >= 0) {
                boolean isSamePlaylist = mPlaylist.hasSameIds(mService.getPlaylist());
                // && binds tighter than ||, so this means stopped, or paused on a different
                // playlist. For example, with AutoPlayTrack 3 and the service paused on this same
                // playlist, playTrack is skipped but mAutoPlayTrack is still reset.
                if (mService.isStopped() || mService.isPaused() && !isSamePlaylist) {
                    playTrack(mAutoPlayTrack);
                }
                mAutoPlayTrack = -1;
            } else if (mAutoplayFirstTrack) {
                boolean isSamePlaylist = mPlaylist.hasSameIds(mService.getPlaylist());
                if (mService.isStopped() || mService.isPaused() && !isSamePlaylist) {
                    playTrack(0);
                }
            } else {
                // Nothing is pending, so the method returns without touching mAutoplayFirstTrack.
                return;
            }
            // Cleared after either autoplay path, so track 0 is played at most once.
            mAutoplayFirstTrack = false;
        }
    }

	/**
	 * Class name stored in the playlist through setActivityClassName. In podcast mode it is always
	 * Audio44600; otherwise it is the runtime class, which differs only for a subclass.
	 */
	private String getActivityClassNameForPlaylist() {
        if (isInPodcastMode()) {
            return Audio44600.class.getName();
        }
        return this.getClass().getName();
    }

    /**
     * Builds a PLAY intent for AudioService that carries the track index, player type, playlist id
     * when a playlist is given, the manager prefix and an optional title. It also carries a
     * PendingIntent for the manager's load intent for Audio44600_playlist.json with max age 0,
     * when one is returned. Static, so it can be built without an activity instance.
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
                Audio44600_PlaylistManager.getPlaylistManagerPrefix());
        // An empty title is left out rather than sent as an empty extra.
        if (title != null && !title.isEmpty()) {
            intent.putExtra("org.velreria.app08.extra.TITLE", title);
        }
        Intent loadIntent = Audio44600_PlaylistManager.getLoadIntent(context, "Audio44600_playlist.json", 0L);
        if (loadIntent != null) {
            // Each nested PendingIntent gets a fresh RequestCode, so the system does not treat it
            // as the same PendingIntent as an earlier one built from an equal intent.
            intent.putExtra("org.velreria.app08.extra.PLAYLIST_LOAD_INTENT",
                    PendingIntent.getService(context, RequestCode.getNext(), loadIntent, 0));
        }
        return intent;
    }

    /**
     * Wraps that service intent in a PendingIntent with the caller's request code and flags.
     * Download-and-play gives it to the cache service as the autoplay callback.
     */
    static PendingIntent getPendingLoadAndPlayIntent(Context context, Playlist playlist, int playerType,
            int trackIndex, String title, int requestCode, int flags) {
        Intent intent = getLoadAndPlayServiceIntent(context, playlist, playerType, trackIndex, title);
        if (intent != null) {
            return PendingIntent.getService(context, requestCode, intent, flags);
        }
        return null;
    }

    /**
     * Both branches return Audio44600. In podcast mode the class is first looked up by name, and a
     * failed lookup is printed and falls back to the class literal.
     */
    private Class<?> getPlayActivityClass() {
        if (isInPodcastMode()) {
            try {
                return Class.forName("org.velreria.app08.Audio44600");
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
                return Audio44600.class;
            }
        }
        return Audio44600.class;
    }

	/**
	 * Gives mPlaylist to the manager through its static setter first, then starts the SAVE action
	 * on the shared file name. The result comes back as a PLAYLIST_SAVED broadcast.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("org.velreria.app08.Audio44600.PlaylistManager.action.SAVE", null, this,
				Audio44600_PlaylistManager.class);
		intent.putExtra("org.velreria.app08.PlaylistManager.extra.FILENAME", "Audio44600_playlist.json");
        Audio44600_PlaylistManager.setPlaylist(mPlaylist);
		startService(intent);
	}

	/**
	 * Asks the manager to load Audio44600_playlist.json, accepting a file no older than the given
	 * age. onCreate passes one day or 0, and onRestart passes one day. The result arrives as
	 * PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which leads to an expansion.
	 */
	private void loadPlaylist(long maxAgeMillisecs) {
		Intent intent = new Intent("org.velreria.app08.Audio44600.PlaylistManager.action.LOAD", null, this,
				Audio44600_PlaylistManager.class);
		intent.putExtra("org.velreria.app08.PlaylistManager.extra.FILENAME", "Audio44600_playlist.json");
		intent.putExtra("org.velreria.app08.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		startService(intent);
	}

	/**
	 * Builds a playlist with the current modes but no items, hands it to the manager, and starts
	 * EXPAND with the resource ids of the four track arrays and a request to save afterwards.
	 * PLAYLIST_EXPANDED then replaces mPlaylist. Progress starts at once and stops on
	 * PLAYLIST_EXPANDED or on an ERROR_EXPANDING status.
	 */
	private void expandRemotePlaylistItems() {
		Intent intent = new Intent("org.velreria.app08.Audio44600.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio44600_PlaylistManager.class);
		Playlist playlist = new Playlist.Builder(this)
            .setFolder("Audio44600/playlist_360840_57219_44600")
            .setPlaybackMode(getPlaybackMode())
            .setPlaylistMode(getPlaylistMode())
            .setRepeatMode(getRepeatMode())
            .setActivityClassName(getActivityClassNameForPlaylist())
            .build();
        if (playlist != null) {
            Audio44600_PlaylistManager.setPlaylist(playlist);
            intent.putExtra("org.velreria.app08.PlaylistManager.extra.FILES_RES_ID", org.velreria.app08.R.array.Audio44600_track_files);
            intent.putExtra("org.velreria.app08.PlaylistManager.extra.TITLES_RES_ID", org.velreria.app08.R.array.Audio44600_track_titles);
            intent.putExtra("org.velreria.app08.PlaylistManager.extra.DESCRIPTIONS_RES_ID", org.velreria.app08.R.array.Audio44600_track_descriptions);
            intent.putExtra("org.velreria.app08.PlaylistManager.extra.TRACK_TYPES_RES_ID", org.velreria.app08.R.array.Audio44600_track_types);
            intent.putExtra("org.velreria.app08.PlaylistManager.extra.FILENAME", "Audio44600_playlist.json");
            intent.putExtra("org.velreria.app08.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(intent);
            startProgress();
        } else {
            Toast.makeText(this, org.velreria.app08.R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            initializeList();
        }
    }

    /**
     * Brings the seek bar, times, title and play/pause buttons in line with the service. When the
     * service holds this playlist, it copies the duration and position, starts the one-second
     * updater while playing, and installs the seek listener. Otherwise it resets everything to the
     * idle state. It runs in onStart, after binding, on Playing broadcasts, after a loaded
     * playlist and after playTrack.
     */
    private void attachSeekBar() {
        mSeekBar = (SeekBar) findViewById(org.velreria.app08.R.id.seekbar);
        if (mSeekBar != null) {
            if (mService != null && isSamePlaylist()) {
                mSeekBar.setEnabled(true);
                // A live player reports its duration and position. Otherwise the bar is left at 0.
                if (mService.isAlive()) {
                    mSeekBar.setMax(mService.getDuration());
                    // The title is replaced only when no title view is cached, no text is stored,
                    // or it shows no_track, so a message already on screen stays.
                    if (mTitle == null || mStatusText == null || mStatusText.equals(getString(org.velreria.app08.R.string.no_track))) {
                        setStatusText(mService.getNowPlayingText());
                    }
                    // -1 means the service has no position yet, and the bar and counter then show
                    // 0 and the initial counter. Progress is in milliseconds, which matches the
                    // max taken from getDuration.
                    int millisecs = mService.getCurrentPosition();
                    String counterString;
                    if (millisecs != -1) {
                        mSeekBar.setProgress(millisecs);
                        counterString = formatCounterString(millisecs);
                    } else {
                        mSeekBar.setProgress(0);
                        counterString = INITIAL_COUNTER_STRING;
                    }
                    setTimeCurrent(counterString);
                    millisecs = mService.getDuration();
                    counterString = millisecs != -1 ?
                            formatCounterString(millisecs) : INITIAL_COUNTER_STRING;
                    setTimeTotal(counterString);
                    if (mService.isPlaying()) {
                        // onEverySecond reposts itself while the service plays, so one post here
                        // starts the whole chain of per-second updates.
                        mSeekBar.postDelayed(onEverySecond, 1000);
                    }
                } else {
                    mSeekBar.setProgress(0);
                }

                // The SeekBar needs to be last because it receives events,
                //   so need everything else set up when this OnSeekBarChangeListener runs.
                mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    // Only user drags seek. setProgress calls from the timer also fire this
                    // callback, but with fromUser false, so they are ignored.
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && mService != null) {
                            // The counter follows the drag in any case, but the service only seeks
                            // while it still holds this playlist.
                            if (isSamePlaylist()) {
                                mService.seekTo(progress);
                            }
                            setTimeCurrent(formatCounterString(progress));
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
                setStatusText(getString(org.velreria.app08.R.string.no_track));
                stopTimeBlink();
                RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Stores the text even when the title view is missing, so it can be saved and restored. The
     * view is looked up lazily and cached; playTrack and onStop clear the cache to force a new
     * lookup.
     */
    private void setStatusText(String statusText) {
        mStatusText = statusText;
        if (mTitle == null) {
            mTitle = (TextView) findViewById(org.velreria.app08.R.id.track_title);
        }
        if (mTitle != null)
    		mTitle.setText(statusText);
	}

    /**
     * Looks up the current-time view lazily and caches it. The blinker and the per-second updater
     * both act on this cached view.
     */
    private void setTimeCurrent(String timeCurrent) {
        if (mTimeCurrent == null) {
            mTimeCurrent = (TextView) findViewById(org.velreria.app08.R.id.time_current);
        }
        if (mTimeCurrent != null)
    		mTimeCurrent.setText(timeCurrent);
	}

    /**
     * Looks up the total-time view lazily and caches it; a missing view makes this a no-op.
     */
    private void setTimeTotal(String timeTotal) {
        if (mTimeTotal == null) {
            mTimeTotal = (TextView) findViewById(org.velreria.app08.R.id.time_total);
        }
        if (mTimeTotal != null)
    		mTimeTotal.setText(timeTotal);
	}

    /**
     * The radio-mode counterpart of attachSeekBar: it updates only the elapsed time and the
     * buttons, without a seek bar. It returns early outside radio mode, or when the service is
     * missing or holds another playlist.
     */
    private void attachCurrentTime() {
    	if (!isInRadioMode()) {
            return;
        }
        if (mService == null || !isSamePlaylist()) {
            return;
        }

        if (mService.isAlive()) {
            if (mTitle == null) {
                setStatusText(mService.getNowPlayingText());
            }
            int millisecs = mService.getCurrentPosition();
            String timeString = millisecs != -1 ? formatCounterString(millisecs) : INITIAL_COUNTER_STRING;
            setTimeCurrent(timeString);
            if (mService.isPlaying() && mTimeCurrent != null) {
                mTimeCurrent.postDelayed(onEverySecond, 1000);
            }
        } else {
            setTimeCurrent(INITIAL_COUNTER_STRING);
        }

        updatePlayPauseMediaButtons(mService.isPlaying());
    }

    /**
     * Per-second refresher. It reads the service position into the seek bar and counter, or only
     * into the counter in radio mode when there is no seek bar, and reposts itself one second
     * later while the service is playing. When playback stops, the chain ends by itself.
     */
    private Runnable onEverySecond = new Runnable() {
        public void run() {
            if (mService != null) {
                if (mSeekBar != null) {
                    int millisecs = mService.getCurrentPosition();
                    if (millisecs != -1) {
                        mSeekBar.setProgress(millisecs);
                        setTimeCurrent(formatCounterString(millisecs));
                    } else {
                        // -1 is passed to the bar as it is. ProgressBar clamps it to 0, and the
                        // counter shows the initial string.
                        mSeekBar.setProgress(millisecs);
                        setTimeCurrent(INITIAL_COUNTER_STRING);
                    }
                    if (mService.isPlaying()) {
                        mSeekBar.postDelayed(onEverySecond, 1000);
                    }
                } else if (isInRadioMode()) {
                    int millisecs = mService.getCurrentPosition();
                    if (millisecs != -1) {
                        setTimeCurrent(formatCounterString(millisecs));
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
	 * Unbinds when a bind is complete or still pending. mService is not cleared here.
	 */
	private void unbindFromAudioService() {
        if (mBound || mBinding) {
            unbindService(mConnection);
            mBound = false;
			mBinding = false;
        }
    }

    /**
     * Connection for AudioService. On connect it first syncs the controls, then reconciles the
     * playlists. It also refreshes the cache status in podcast mode, runs any pending autoplay,
     * and recolours the indicators.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
    	private static final String TAG = "AudioServiceConnection";

       	@Override
       	public void onServiceConnected(ComponentName className, IBinder service) {
        	// We've bound to LocalService, cast the IBinder and get LocalService instance
           	LocalBinder binder = (LocalBinder) service;
           	mService = (AudioService) binder.getService();
           	mBound = true;

        	// Runs before the playlist reconciliation below, so it compares the playlists as they
        	// were at connect time.
        	attachSeekBar();

            if (isInRadioMode()) {
                attachCurrentTime();
            }

            if (mService != null && isSamePlaylist()) {
                // Start blinking
                boolean isBlinking = mService.getState() == AudioService.State.Paused;
                if (isBlinking)
                    startTimeBlink();
            }

        	if (mPlaylist != null && mService != null) {
                // Initialize mPlaylist based on new service's mPlaylist.
                Playlist playlist = mService.getPlaylist();
                // If the service has no playlist yet, it starts with ours and this activity's
                // player type. If it holds a playlist with the same playlist id, the activity and
                // its adapter adopt the service's instance, so the current track and state match
                // what is playing.
                if (playlist == null || playlist.size() == 0) {
                    // Set the service to start out with our mPlaylist.
                    mService.setPlaylist(mPlaylist);
                    mService.setPlayerType(mPlayerType);
                    mService.setUseAudioCache(isInPodcastMode());
                } else if (mPlaylist.hasSamePlaylistId(playlist)) {
                    // Use the service's playlist here and in the adapter.
                    mPlaylist = playlist;
                    mService.setPlayerType(mPlayerType);
                    mService.setUseAudioCache(isInPodcastMode());
                    if (isInPodcastMode()) {
                        PodcastAdapter adapter = (PodcastAdapter) mRecyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlist);
                        }
                    } else {
                        AudioAdapter adapter = (AudioAdapter) mRecyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlist);
                        }
                    }
                }

                if (isInPodcastMode()) {
                    // Sync the cache status with the playlist.
                    refreshAudioCache();
                }

                // Unlike the same step in initializeList, playing track 0 here does not check
                // whether the service is stopped or paused.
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
            initializeIndicators();
       	}

       	// Called when the connection to the service is lost while bound, not on a normal unbind.
       	// mService keeps its old value.
       	@Override
       	public void onServiceDisconnected(ComponentName arg0) {
           	mBound = false;
       	}
   	};

    /**
     * Starts and binds the cache service on the first call. When already bound, it only reapplies
     * the map file and the merge of the old file. mBindingToCache blocks a second bind while one
     * is pending.
     */
    private void bindToAudioCache() {
        if (!mBoundToCache && !mBindingToCache) {
            mBindingToCache = true;
            Intent intent = new Intent("org.velreria.app08.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            startService(intent);
            // Starting the service before binding keeps it running after unbind. BIND_IMPORTANT
            // raises its priority while this activity is bound.
            bindService(intent, mAudioCacheConnection, Context.BIND_AUTO_CREATE|Context.BIND_IMPORTANT);
        } else if (mBoundToCache && mAudioCacheService != null) {
            mAudioCacheService.setCurrentMapFile(CACHE_FILENAME);
            mAudioCacheService.mergeAndDeleteAudioCacheMapFile(OLD_CACHE_FILENAME);
        }
    }

    /**
     * Only a completed bind is undone. The service reference is cleared, so later checks treat the
     * cache as absent.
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
     * Connection for AudioCacheService. On connect it selects the current map file and merges
     * entries from the old one. In podcast mode it also lets the service use the cache for this
     * playlist, gives the cache to the adapter and starts a cache refresh.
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
                if (mService != null && mPlaylist != null && mPlaylist.hasSameIds(mService.getPlaylist())) {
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
	 * Reads the default play mode, binds to the service and registers three receivers, each of
	 * which onStop undoes. attachSeekBar runs now with whatever mService holds, and runs again
	 * once the connection arrives.
	 */
	@Override protected void onStart() {
        super.onStart();
        mDefaultPlayMode = PodcastPreferences.getDefaultPlayMode(this);
		bindToAudioService();
		registerAudioServiceReceiver();
        registerSetRingtoneReceiver();
		registerPlaylistManagerReceiver();
        attachSeekBar();
    }

	/**
	 * Listens for the manager's loaded, not-loaded, saved, expanded and error broadcasts. Because
	 * the filter lists only CATEGORY_DEFAULT, a broadcast must carry no category or only that one
	 * to match.
	 */
	private void registerPlaylistManagerReceiver() {
		if (mPlaylistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("org.velreria.app08.Audio44600.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("org.velreria.app08.Audio44600.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("org.velreria.app08.Audio44600.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("org.velreria.app08.Audio44600.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("org.velreria.app08.Audio44600.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			mPlaylistManagerReceiver = new PlaylistManagerReceiver();
			if (mPlaylistManagerReceiver != null)
				localBroadcastManager.registerReceiver(mPlaylistManagerReceiver, intentFilter);
		}
	}

	/**
	 * Unregisters and nulls the field, so the next onStart registers a fresh receiver.
	 */
	private void unregisterPlaylistManagerReceiver() {
		if (mPlaylistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(mPlaylistManagerReceiver);
			mPlaylistManagerReceiver = null;
		}
	}

    /**
     * Listens for the cache service's downloaded, status-change, already-in-cache, deleted,
     * loaded, cancelled and error broadcasts. The matching unregister method nulls the field.
     */
    private void registerAudioCacheServiceReceiver() {
        if (mAudioCacheServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("org.velreria.app08.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("org.velreria.app08.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("org.velreria.app08.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("org.velreria.app08.AudioCache.broadcast.DELETED");
            intentFilter.addAction("org.velreria.app08.AudioCache.broadcast.LOADED");
            intentFilter.addAction("org.velreria.app08.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("org.velreria.app08.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            mAudioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if (mAudioCacheServiceReceiver != null)
                localBroadcastManager.registerReceiver(mAudioCacheServiceReceiver, intentFilter);
        }
    }

    private void unregisterAudioCacheServiceReceiver() {
        if (mAudioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(mAudioCacheServiceReceiver);
            mAudioCacheServiceReceiver = null;
        }
    }

	 /**
	  * Listens for the ringtone service's RINGTONE_SET and ERROR broadcasts; the field being
	  * non-null means it is registered.
	  */
	 private void registerSetRingtoneReceiver() {
        if (mSetRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("org.velreria.app08.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("org.velreria.app08.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            mSetRingtoneReceiver = new SetRingtoneReceiver();
            if (mSetRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(mSetRingtoneReceiver, intentFilter);
		}
	}

    private void unregisterSetRingtoneReceiver() {
        if (mSetRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(mSetRingtoneReceiver);
            mSetRingtoneReceiver = null;
        }
    }

	public class SetRingtoneReceiver extends BroadcastReceiver {
    	@Override
    	public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("org.velreria.app08.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Do nothing.
            } else if ("org.velreria.app08.SetRingtoneService.ERROR".equals(action)) {
                // Do nothing.
            }
        }
    }

	/**
	 * Applies the playlist manager's results. A loaded or expanded playlist replaces mPlaylist,
	 * takes the stored repeat and shuffle modes, is synced with the service, and is passed to the
	 * list and indicators. A loaded playlist is also saved and refreshes the controls. NOT_LOADED
	 * falls back to expanding, and only an ERROR_EXPANDING status stops the progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean alsoPlay;
			if ("org.velreria.app08.Audio44600.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before mPlaylist is replaced, so it compares the service with the old
                // playlist. It is true when the service has no playlist or has one with the same
                // ids.
                alsoPlay = mService != null &&
                        (mService.getPlaylist() == null ||
                        mService.getPlaylist().hasSameIds(mPlaylist));
                // Modes come from the preferences and are applied to the new playlist, so the
                // stored shuffle and repeat choices replace the ones the file carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode playlistMode = getPlaylistMode();
				Playlist playlist = Audio44600_PlaylistManager.getPlaylist();
				if (playlist != null) {
					mPlaylist = playlist;
                    mPlaylist.setRepeatMode(repeatMode);
                    mPlaylist.setPlaylistMode(playlistMode);
                    // Synced before initializeList, so the list shows the service's current track
                    // and player state.
                    synchronizeWithService(mPlaylist);
					initializeList();
                    initializeIndicators();
					// Starts a SAVE of the playlist that was just loaded.
					savePlaylist();
                    // This only hands the playlist and player type to the service; it does not
                    // start playback.
                    if (alsoPlay) {
                        mService.setPlaylist(mPlaylist);
                        mService.setPlayerType(mPlayerType);
                    }
                    if (isInMusicMode()) {
                        attachSeekBar();
                    }
                    if (isInRadioMode()) {
                        attachCurrentTime();
                    }
                    if (mService != null && isSamePlaylist()) {
                        // Start blinking
                        boolean isBlinking = mService.getState() == AudioService.State.Paused;
                        if (isBlinking)
                            startTimeBlink();
                    }
                    if (isInPodcastMode()) {
                        supportInvalidateOptionsMenu();
                    }
                }
            } else if ("org.velreria.app08.Audio44600.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandRemotePlaylistItems();
			} else if ("org.velreria.app08.Audio44600.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                alsoPlay = mService != null &&
                        (mService.getPlaylist() == null ||
                        mService.getPlaylist().hasSameIds(mPlaylist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode playlistMode = getPlaylistMode();
				Playlist playlist = Audio44600_PlaylistManager.getPlaylist();
				if (playlist != null) {
					mPlaylist = playlist;
                    mPlaylist.setRepeatMode(repeatMode);
                    mPlaylist.setPlaylistMode(playlistMode);
                    synchronizeWithService(mPlaylist);
					initializeList();
                    initializeIndicators();
                    if (alsoPlay) {
                        mService.setPlaylist(mPlaylist);
                        mService.setPlayerType(mPlayerType);
                    }
                    if (isInPodcastMode()) {
                        supportInvalidateOptionsMenu();
                    }
				} // else nothing to do.
				// Progress stops after an expansion even when no playlist came back.
				stopProgress();
			} else if ("org.velreria.app08.Audio44600.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("org.velreria.app08.Audio44600.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only an error while expanding stops the progress indicator.
				String statusString = intent.getStringExtra("org.velreria.app08.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// valueOf throws for a status name that PlaylistManagerStatus does not have.
					PlaylistManagerStatus status = PlaylistManagerStatus.valueOf(statusString);
					switch (status) {
						case ERROR_EXPANDING:
							stopProgress();
							break;
					}
				} // else unknown error
			}
		}
	}

    /**
     * Acts only in podcast mode. Status changes and reloads of this activity's map files redraw
     * the rows. A deletion of a file that is in the playlist shows a toast, and an error with a
     * non-empty message is shown as a toast.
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
                } else if ("org.velreria.app08.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                        "org.velreria.app08.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                    String fromUri = intent.getStringExtra("org.velreria.app08.extra.FROM_URI");
                    if (fromUri != null && fromUri.length() > 0) {
                        if (mPlaylist != null) {
                            int index = mPlaylist.findByFile(fromUri);
                        }
                    }
                } else if ("org.velreria.app08.AudioCache.broadcast.DELETED".equals(action)) {
                    String fromUri = intent.getStringExtra("org.velreria.app08.extra.FROM_URI");
                    if (fromUri != null && fromUri.length() > 0) {
                        if (mPlaylist != null) {
                            int index = mPlaylist.findByFile(fromUri);
                            if (index != -1) {
                                Toast.makeText(Audio44600.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                } else if ("org.velreria.app08.AudioCache.broadcast.LOADED".equals(action)) {
                    String filename = intent.getStringExtra("org.velreria.app08.extra.FILENAME");
                    // Only reloads of this activity's current or old map file trigger a refresh.
                    if (filename != null && (filename.equals(CACHE_FILENAME) || filename.equals(OLD_CACHE_FILENAME))) {
                        refreshAudioCache();
                        RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                } else if ("org.velreria.app08.AudioCache.broadcast.CANCELLED".equals(action)) {
                } else if ("org.velreria.app08.AudioCache.broadcast.ERROR".equals(action)) {
                    String message = intent.getStringExtra("org.velreria.app08.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0) {
                        Toast.makeText(Audio44600.this, message, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * Listens for the service's state, now-playing text, position, track and error broadcasts.
     */
    private void registerAudioServiceReceiver() {
        if (mAudioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("org.velreria.app08.broadcast.STATE_CHANGED");
            intentFilter.addAction("org.velreria.app08.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("org.velreria.app08.broadcast.POSITION_CHANGED");
            intentFilter.addAction("org.velreria.app08.broadcast.TRACK_CHANGED");
            intentFilter.addAction("org.velreria.app08.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            mAudioServiceReceiver = new AudioServiceReceiver();
            if (mAudioServiceReceiver != null)
                localBroadcastManager.registerReceiver(mAudioServiceReceiver, intentFilter);
        }
    }

    private void unregisterAudioServiceReceiver() {
        if (mAudioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(mAudioServiceReceiver);
            mAudioServiceReceiver = null;
        }
    }

    /**
     * Mirrors service broadcasts in the controls, but only while the service holds this playlist;
     * otherwise each broadcast is dropped. State changes drive the buttons, blink, seek bar and a
     * row redraw. Position changes move the bar or counter, text changes update the title, and
     * errors show their message in the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isSamePlaylist()) {
                return;
            }
            if ("org.velreria.app08.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("org.velreria.app08.extra.STATE");
                int playerType = intent.getIntExtra("org.velreria.app08.extra.PLAYER_TYPE", 0);
                // valueOf throws if the STATE extra is absent, since the name is then null, or if
                // it is not a State name.
                AudioService.State state = AudioService.State.valueOf(stateName);
                switch (state) {
                    // A new track is loading: its text is shown, the pause button appears,
                    // blinking stops, and the bar and counter go back to zero.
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
                    // Paused shows the play button and makes the counter blink.
                    case Paused:
                        updatePlayPauseMediaButtons(false);
                        startTimeBlink();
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
                    // The bar is zeroed. The title is cleared unless it is null or already shows
                    // no_track.
                    case Stopped:
                        stopSeekBar();
                        updatePlayPauseMediaButtons(false);
                        stopTimeBlink();
                        if (mStatusText != null && !mStatusText.equals(getString(org.velreria.app08.R.string.no_track))) {
                            setStatusText("");
                        }
                        break;
                }
                // Every state change redraws all rows.
                RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("org.velreria.app08.broadcast.POSITION_CHANGED".equals(action)) {
                if (mSeekBar != null) {
                    // Defaults to 0 when the extra is missing.
                    int millisecs = intent.getIntExtra("org.velreria.app08.extra.SEEK_POSITION", 0);
                    mSeekBar.setProgress(millisecs);
                    setTimeCurrent(formatCounterString(millisecs));
                } else if (isInRadioMode()) {
                    int millisecs = intent.getIntExtra("org.velreria.app08.extra.SEEK_POSITION", 0);
                    setTimeCurrent(formatCounterString(millisecs));
                }
            } else if ("org.velreria.app08.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                if (isInAudioMode()) {
                    String nowPlayingText = intent.getStringExtra("org.velreria.app08.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes no_track. Non-empty text that arrives while the service
                    // is stopped is replaced by an empty string, unless the stored title is null
                    // or already shows no_track, in which case the new text is shown.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(org.velreria.app08.R.string.no_track);
                    } else {
                        // Allow status text to be cleared.
                        if (mService != null && mService.getState() == AudioService.State.Stopped) {
                            if (mStatusText != null && !mStatusText.equals(getString(org.velreria.app08.R.string.no_track))) {
                                nowPlayingText = "";
                            }
                        }
                    }
                    setStatusText(nowPlayingText);
                }
            } else if ("org.velreria.app08.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("org.velreria.app08.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("org.velreria.app08.extra.ERROR_MESSAGE");
                if (message != null) {
                    setStatusText(message);
                }
            }
        }
    }

    /**
     * The pause button is shown and play hidden only when isPlaying is true and the service holds
     * this playlist; every other case shows play. The local isPlayVisible is true exactly when
     * pause is the visible button.
     */
    private void updatePlayPauseMediaButtons(boolean isPlaying) {
        boolean isPlayVisible;
        if (!isPlaying || !isSamePlaylist()) {
            isPlayVisible = false;
        } else {
            isPlayVisible = true;
        }
        if (mPlayButton == null) {
            mPlayButton = (ImageButton) findViewById(org.velreria.app08.R.id.play);
        }
        if (mPlayButton != null) {
            if (isPlayVisible)
                mPlayButton.setVisibility(View.GONE);
            else
                mPlayButton.setVisibility(View.VISIBLE);
        }
        if (mPauseButton == null) {
            mPauseButton = (ImageButton) findViewById(org.velreria.app08.R.id.pause);
        }
        if (mPauseButton != null) {
            if (isPlayVisible)
                mPauseButton.setVisibility(View.VISIBLE);
            else
                mPauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Starts the blinker that toggles the counter's visibility.
     */
    private void startTimeBlink() {
        if (mBlinker != null) {
            mBlinker.start();
        }
    }

    /**
     * After stopping, the counter is forced visible, because the blinker may have stopped on an
     * invisible phase. If the counter view has not been looked up yet, the blinker keeps running.
     */
    private void stopTimeBlink() {
        if (mBlinker != null && mTimeCurrent != null) {
            mBlinker.stop();
            mTimeCurrent.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Blink runs this runnable repeatedly. Each run flips blinkOn and sets the counter's
     * visibility from its previous value.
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
     * Reconciles a new playlist with what the service plays, then installs it in the service. If
     * the service's playlist differs beyond player state but has the same ids, the service's
     * current item is found in the new playlist and made current. The service's player state is
     * copied in either case. With different ids, it returns without handing the playlist over.
     */
    private void synchronizeWithService(Playlist playlist) {
        if (mService != null && playlist != null) {
            Playlist servicePlaylist = mService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.logOutGuts(playlist, servicePlaylist);
                if (!servicePlaylist.equalsIgnorePlayerState(mPlaylist)) {
                    if (!servicePlaylist.hasSameIds(playlist)) {
                        return;
                    }
                    // The service's current index is kept only if it still points at the item
                    // being played; otherwise the item is looked up, first as an item and then by
                    // file. For example, if index 2 holds file A while the service plays B, and B
                    // is at 4 in the new list, the current track becomes 4.
                    int currentTrack = servicePlaylist.getCurrentTrack();
                    if (currentTrack == -1
                            || !AudioItem.haveSameFile(servicePlaylist.getItem(currentTrack), mService.getCurrentItem())) {
                        // Look up the service's current item in the new playlist.
                        AudioItem currentItem = mService.getCurrentItem();
                        if (currentItem != null) {
                            currentTrack = playlist.find(currentItem);
                            if (currentTrack == -1) {
                                currentTrack = playlist.findByFile(currentItem.getFile());
                            }
                        } else {
                            currentTrack = -1;
                        }
                    }
                    // -1 or an out-of-range index leaves the new playlist's current track
                    // unchanged.
                    if (playlist.isValidTrack(currentTrack)) {
                        playlist.setCurrentTrack(currentTrack);
                    }
                }
                playlist.setPlayerState(mService.getState());
            }
            mService.setPlaylist(playlist);
            mService.setPlayerType(mPlayerType);
        }
    }

    /**
     * BIND_AUTO_CREATE creates the service if needed without starting it. The START action and
     * player type travel on the bind intent, and the guard prevents a second bind before the first
     * completes.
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
     * Converts milliseconds to the counter text through MathUtils.
     */
    private static String formatCounterString(int millisecs) {
        return MathUtils.formatCounterStringFromMillisecs(millisecs);
    }

    /**
     * A missing telephony service counts as a phone; only PHONE_TYPE_NONE counts as no phone. That
     * case hides the ringtone entry and refuses setting a ringtone.
     */
    private boolean isPhone() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Scans the running services for an exact class-name match. A null or empty name returns false
     * without asking the system.
     */
    private boolean isServiceRunning(String className) {
        if (className == null || "".equals(className)) {
            return false;
        }

        ActivityManager manager = (ActivityManager) this.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo runningService : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (className.equals(runningService.service.getClassName())) {
                return true;
            }
        }

        return false;
    }

    /**
     * Scrolls to the row saved by saveListPositionToPrefs, defaulting to 0. It reads the
     * activity's own preferences, not the file that holds the shuffle and repeat modes.
     */
    private void setListPositionFromPrefs() {
        SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
        if (sharedPref != null) {
            int listIndex = sharedPref.getInt("listIndex", 0);
            if (mLayoutManager != null) {
                mLayoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row, or 0 when none is fully visible, along with the
     * playlist's player state and current track. commit writes synchronously, so the values are
     * stored before onPause returns.
     */
    private void saveListPositionToPrefs() {
        if (mLayoutManager != null) {
            int listIndex = mLayoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
            if (sharedPref != null) {
                SharedPreferences.Editor editor = sharedPref.edit();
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
     * Builds a plain-text share. While the service has a live player, it uses listening_to with
     * the now-playing text, adding the file address in podcast mode or for isShoutcast items.
     * Otherwise it uses the playlist's current item. If no text was produced, it falls back to
     * listening_to with this activity's title.
     */
    private Intent createShareIntent() {
        // Fill in the message.
        String shareTextString = "";
        if (mService != null && mService.isAlive()) {
            // First item is the name of the mPlaylist track.
            String trackName = mService.getNowPlayingText();
            if (trackName != null && trackName.length() > 0 && !trackName.equals(getString(org.velreria.app08.R.string.no_track))) {
                shareTextString = getString(org.velreria.app08.R.string.listening_to, trackName);
            }
            AudioItem item = mService.getCurrentItem();
            if (item != null) {
                if (isInPodcastMode() || item.isShoutcast()) {
                    if (shareTextString.length() > 0) {
                        shareTextString += " ";
                    }
                    shareTextString += item.getFile();
                }
            }
        } else {
            if (mPlaylist != null && mPlaylist.getCurrentTrack() != -1) {
                shareTextString = getShareTextForItem(mPlaylist.getCurrentItem());
            }
        }
        if (shareTextString.length() == 0) {
            shareTextString = getString(org.velreria.app08.R.string.listening_to, ActionBarUtils.getActivityTitleFromIndex(this, mActivityIndex, org.velreria.app08.R.array.activity_000_titles));
        }
        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareTextString);
        return shareIntent;
    }

    /**
     * Builds the share text for one row. When there is no playlist or the row has no item, it
     * shows a toast and returns null, and the caller then starts no activity.
     */
    private Intent createShareIntent(int trackIndex) {
        // Fill in the message.
        if (mPlaylist == null) {
            Toast.makeText(this, org.velreria.app08.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return null;
        }
        AudioItem selectedItem = mPlaylist.getItem(trackIndex);
        if (selectedItem == null) {
            Toast.makeText(this, org.velreria.app08.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return null;
        }
        String shareTextString = getShareTextForItem(selectedItem);
        if (shareTextString.length() == 0) {
            shareTextString = getString(org.velreria.app08.R.string.listening_to, ActionBarUtils.getActivityTitleFromIndex(this, mActivityIndex, org.velreria.app08.R.array.activity_000_titles));
        }

        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareTextString);
        return shareIntent;
    }

    /**
     * Formats title (artist, album, date) with only the parts that are present, adds the file
     * address in podcast mode or for isShoutcast items, and wraps the result in listening_to.
     * Without a title, the file name is used alone. For example, title T, artist A, no album and
     * date D outside podcast mode give T (A, D).
     */
    private String getShareTextForItem(AudioItem item) {
        String shareTextString = "";
        if (item != null) {
            String trackName = item.getTitle();
            if (trackName != null && trackName.length() > 0) {
                // first item is the name of the mPlaylist track
                shareTextString = trackName;

                // compose multiple parameters
                // to be enclosed in parentheses
                String artist = item.getArtist();
                String album = item.getAlbum();
                String date = item.getDate();

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasDate = date != null && date.length() > 0;
                boolean hasParameter = hasArtist || hasAlbum || hasDate;

                if (hasParameter) {
                    shareTextString += " (";
                    if (hasArtist) {
                        shareTextString += artist;
                        if (hasAlbum) {
                            shareTextString += ", " + album;
                        }
                        if (hasDate) {
                            if (!isInPodcastMode()) {
                                shareTextString += ", " + date;
                            } else {
                                // Podcast dates are parsed and reformatted as a date with an
                                // abbreviated month. Other modes use the stored string as it is.
                                Date dateParsed = DateHelper.parseDate(date);
                                shareTextString += ", " + DateUtils.formatDateTime(this,
                                        dateParsed.getTime(),
                                        DateUtils.FORMAT_SHOW_DATE
                                                | DateUtils.FORMAT_ABBREV_MONTH);
                            }
                        }
                    } else if (hasAlbum) {
                        shareTextString += album;
                        if (hasDate) {
                            if (!isInPodcastMode()) {
                                shareTextString += ", " + date;
                            } else {
                                Date dateParsed = DateHelper.parseDate(date);
                                shareTextString += ", " + DateUtils.formatDateTime(this,
                                        dateParsed.getTime(),
                                        DateUtils.FORMAT_SHOW_DATE
                                                | DateUtils.FORMAT_ABBREV_MONTH);
                            }
                        }
                    } else if (hasDate) {
                        if (isInPodcastMode()) {
                            Date dateParsed = DateHelper.parseDate(date);
                            shareTextString += DateUtils.formatDateTime(this,
                                    dateParsed.getTime(),
                                    DateUtils.FORMAT_SHOW_DATE
                                            | DateUtils.FORMAT_ABBREV_MONTH);
                        } else {
                            shareTextString += date;
                        }
                    }
                    shareTextString += ")";
                }
                if (isInPodcastMode() || item.isShoutcast()) {
                    if (shareTextString.length() > 0) {
                        shareTextString += " ";
                    }
                    shareTextString += item.getFile();
                }
            } else {
                String fileName = item.getFile();
                if (fileName != null && fileName.length() > 0) {
                    shareTextString = item.getFile();
                }
            }
        }
        shareTextString = getString(org.velreria.app08.R.string.listening_to, shareTextString);
        return shareTextString;
    }

    /**
     * The five mode checks are constants for this activity: audio and music are true, and sound
     * board, podcast and radio are false. Every branch that depends on a mode is selected by these
     * values.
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

    private boolean isInPodcastMode() {
        return false;
    }

    private boolean isInRadioMode() {
        return false;
    }

    /**
     * Writable only when the state is MEDIA_MOUNTED, so a read-only mount fails here.
     */
    private static boolean isExternalStorageWriteable() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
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

    /**
     * Checks storage, the playlist and the row. It refuses isShoutcast items, and ringtones on
     * devices without telephony. Otherwise it sends the item, the playlist folder and the ringtone
     * type to SetRingtoneService. Each refusal is reported with a toast.
     */
    private void setAsRingtone(int trackIndex, int type) {
        if (isExternalStorageWriteable())
        {
            if (mPlaylist != null)
            {
                AudioItem item = null;
                if (mPlaylist.isValidTrack(trackIndex))
                    item = mPlaylist.getItem(trackIndex);
                if (item != null)
                {
                    // getRingtoneTypeAsString throws for any type other than ringtone,
                    // notification and alarm; every caller here passes one of those three.
                    if (item.getTrackType().isShoutcast()) {
                        Toast.makeText(this, getString(org.velreria.app08.R.string.unable_to_set_live_stream,
                                getRingtoneTypeAsString(type)), Toast.LENGTH_LONG).show();
                    } else if (!isPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, org.velreria.app08.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("org.velreria.app08.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("org.velreria.app08.SetRingtoneService.AUDIO_FOLDER", mPlaylist.getFolder());
                        intent.putExtra("org.velreria.app08.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                }
                else
                {
                    Toast.makeText(this, org.velreria.app08.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, org.velreria.app08.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this,
                    getString(org.velreria.app08.R.string.unable_to_set_no_external_storage, getRingtoneTypeAsString(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

	/**
	 * Stores the request code and row. If permission is already held, it calls setAsRingtone at
	 * once; otherwise it asks for permission, showing a rationale dialog first when the system
	 * says one is needed. Declining or cancelling resets the stored pair, and
	 * onRequestPermissionsResult finishes a granted request.
	 */
	private void requestWriteExternalStoragePermission(int requestCode, int position) {
        mPermissionRequestType = requestCode;
        mPermissionRequestPosition = position;

		int permissionCheck = android.support.v4.content.ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);

		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				// Show an explanation to the user; the permission is requested
				// again once the user accepts.
				showMessageOKCancel(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										// Uses the stored request type, which equals the code
										// passed in, so the result comes back under the same case.
										ActivityCompat.requestPermissions(Audio44600.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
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
							public void onCancel(DialogInterface dialogInterface) {
                                mPermissionRequestType = -1;
                                mPermissionRequestPosition = -1;
							}
						}
				);
			} else {
				// No explanation needed, we can request the mPermission.
				ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
			}
		} else {
            // Permission is already held, so the code is mapped to a RingtoneManager type and
            // applied now. For example, code 2 calls setAsRingtone with TYPE_NOTIFICATION.
            switch (requestCode) {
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
     * Calls setAsRingtone for the stored row when the first result is granted. An empty
     * grantResults array, which an interrupted request produces, does nothing. Other codes go to
     * the superclass, and the pending pair is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                          int[] grantResults) {
        switch (requestCode) {
            case REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE: {
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(mPermissionRequestPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION: {
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(mPermissionRequestPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_WRITE_EXTERNAL_STORAGE_ALARM: {
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(mPermissionRequestPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        mPermissionRequestType = -1;
        mPermissionRequestPosition = -1;
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts. Any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeAsString(int type) {
        int resourceId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resourceId = org.velreria.app08.R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resourceId = org.velreria.app08.R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resourceId = org.velreria.app08.R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resourceId);
    }

    /**
     * Handles the controls bar. Play hands the playlist to the service and starts its play action
     * at the current track; pause and stop send the service's actions. Prev and next go through
     * the service when it holds this playlist, and otherwise only move the local current track and
     * redraw. Shuffle toggles between sequential and shuffle, and repeat cycles through its modes.
     */
    @Override
    public void onClick(View view) {
        if (view == null) return;
        int viewId = view.getId();
        if (viewId == org.velreria.app08.R.id.play) {
            if (mService != null) {
                // The playlist is handed over before the play intent, so TRACK_INDEX refers to
                // this list.
                mService.setPlaylist(mPlaylist);
                mService.setPlayerType(mPlayerType);
                Intent intent = new Intent(mService.getPlayAction(),
                        null,
                        this,
                        mService.getClass());
                // Sends 0 when there is no playlist.
                intent.putExtra("org.velreria.app08.extra.TRACK_INDEX", mPlaylist != null ? mPlaylist.getCurrentTrack() : 0);
                intent.putExtra("org.velreria.app08.extra.PLAYER_TYPE", mPlayerType);
                startService(intent);
                AndromoFirebaseAnalytics.recordEvent(
                        getFirebaseActivityTypeEventName(), "activity_name", getActivityTitleForAnalytics(), "action", "Play");
                AnalyticsUtils.trackUserEvent(ACTIVITY_TYPE, "Play", "Audio44600", null);
            }
        } else if (viewId == org.velreria.app08.R.id.pause) {
            if (mService != null) {
                Intent intent = new Intent(mService.getPauseAction(),
                        null,
                        this,
                        mService.getClass());
                startService(intent);
            }
        } else if (viewId == org.velreria.app08.R.id.stop) {
            if (mService != null) {
                Intent intent = new Intent(mService.getStopAction(),
                        null,
                        this,
                        mService.getClass());
                startService(intent);
            }
        } else if (viewId == org.velreria.app08.R.id.prev) {
            // isSamePlaylist is only true when mService is non-null, so the service's action can
            // be read here.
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
                    Toast.makeText(this, org.velreria.app08.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (viewId == org.velreria.app08.R.id.next) {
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
                    Toast.makeText(this, org.velreria.app08.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (viewId == org.velreria.app08.R.id.indicator_shuffle) {
            Playlist.PlaylistMode playlistMode = getPlaylistMode();
            if (playlistMode == Playlist.PlaylistMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, getString(org.velreria.app08.R.string.audio_shuffle_is_on));
            } else {
                // Any value other than SEQUENTIAL switches back to sequential mode.
                setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, getString(org.velreria.app08.R.string.audio_shuffle_is_off));
            }
        } else if (viewId == org.velreria.app08.R.id.indicator_repeat) {
            cycleRepeatMode();
        }
    }

    /**
     * In music mode it sets the mode on both playlists; for shuffle it shuffles ours and copies
     * that order into the service's playlist, reshuffling there only if the copy fails. Radio mode
     * only sets the mode. Both paths save it and toast a non-empty message.
     */
    private void setPlaylistMode(Playlist.PlaylistMode mode, String toastMessage) {
        if (isInMusicMode()) {
            if (mPlaylist != null) {
                mPlaylist.setPlaylistMode(mode);
                if (mode == Playlist.PlaylistMode.SHUFFLE) {
                    mPlaylist.shuffleSequence();
                }
            }
            if (mService != null) {
                Playlist playlist = mService.getPlaylist();
                if (playlist != null) {
                    playlist.setPlaylistMode(mode);
                    if (mode == Playlist.PlaylistMode.SHUFFLE) {
                        // Make sure the shuffle sequence is the same.
                        boolean shuffleSequenceReady = false;
                        if (mPlaylist != null) {
                            shuffleSequenceReady = playlist.copySequence(mPlaylist);
                        }
                        if (!shuffleSequenceReady) {
                            playlist.shuffleSequence();
                        }
                    }
                }
            }
            setShuffleIndicator(mode);
            savePlaylistModeToPrefs(mode);
            if (toastMessage != null && toastMessage.length() > 0) {
                statusToast(toastMessage);
            }
        } else if (isInRadioMode()) {
            if (mPlaylist != null) {
                mPlaylist.setPlaylistMode(mode);
            }
            if (mService != null) {
                Playlist playlist = mService.getPlaylist();
                if (playlist != null) {
                    playlist.setPlaylistMode(mode);
                }
            }
            savePlaylistModeToPrefs(mode);
            if (toastMessage != null && toastMessage.length() > 0) {
                statusToast(toastMessage);
            }
        }
    }

    /**
     * Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a matching toast. For example,
     * ONE_TRACK becomes ALL_TRACKS with the repeating_all_songs message. Any other value changes
     * nothing.
     */
    private void cycleRepeatMode() {
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.RepeatMode newRepeatMode;
        int resourceString;
        switch (repeatMode) {
            case OFF:
                newRepeatMode = Playlist.RepeatMode.ONE_TRACK;
                resourceString = org.velreria.app08.R.string.repeating_current_song;
                break;
            case ONE_TRACK:
                newRepeatMode = Playlist.RepeatMode.ALL_TRACKS;
                resourceString = org.velreria.app08.R.string.repeating_all_songs;
                break;
            case ALL_TRACKS:
                newRepeatMode = Playlist.RepeatMode.OFF;
                resourceString = org.velreria.app08.R.string.repeat_is_off;
                break;
            default:
                // Do nothing
                return;
        }

        setRepeatMode(newRepeatMode, getString(resourceString));
    }

    /**
     * Applies the mode to the service, the local playlist, the indicator and the preferences. Menu
     * paths pass null, so no toast is shown for them.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (mService != null) {
            mService.setRepeatMode(mode);
        }
        if (mPlaylist != null) {
            mPlaylist.setRepeatMode(mode);
        }
        setRepeatIndicator(mode);
        saveRepeatModeToPrefs(mode);
        if (toastMessage != null && toastMessage.length() > 0) {
            statusToast(toastMessage);
        }
    }

    /**
     * Reuses the one mToast, so a new message replaces the one on screen.
     */
    private void statusToast(String toastMessage) {
        if (toastMessage != null && toastMessage.length() > 0) {
            if (mToast == null) {
                mToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (mToast != null) {
                mToast.setText(toastMessage);
                mToast.show();
            }
        }
    }

    /**
     * True only when the service and playlist both exist and share the same ids. Most
     * service-driven updates of the controls depend on it.
     */
    private boolean isSamePlaylist() {
        return mService != null && mPlaylist != null && mPlaylist.hasSameIds(mService.getPlaylist());
    }

    /**
     * Ignores negative positions. Podcast mode opens the row's detail screen through
     * AdManager.showInterstitialAndRun, passing the playlist through the manager's static. Other
     * modes play the row and record an analytics event.
     */
    private void itemSelected(int index) {
        if (index < 0) return;

        if (isInPodcastMode()) {
            // Go to item detail activity
            Intent intent = new Intent(this, Audio44600.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("TRACK_INDEX", index);
            Audio44600_PlaylistManager.setPlaylist(mPlaylist);
            AdManager.showInterstitialAndRun(this, new ActivityLauncher(this, intent));
        } else {
            playTrack(index);
            AndromoFirebaseAnalytics.recordEvent(
                    getFirebaseActivityTypeEventName(), "activity_name", getActivityTitleForAnalytics(), "action", "Play");
            AnalyticsUtils.trackUserEvent(ACTIVITY_TYPE, "Play", "Audio44600", null);
        }
    }

    /**
     * Marks the row as current. Then, if the adapter returns an item and the service exists, it
     * hands over the playlist and starts the play action for that index; podcast mode adds a saved
     * seek position from the cache. If the service is not bound, it binds now; otherwise the
     * controls are synced at once.
     */
    private void playTrack(int position) {
        if (mPlaylist != null) {
            mPlaylist.setCurrentTrack(position);
        }

        AudioItem item = null;
        if (isInPodcastMode()) {
            PodcastAdapter adapter = (PodcastAdapter) mRecyclerView.getAdapter();
            if (adapter != null) {
                item = (AudioItem) adapter.getItem(position);
            }
        } else {
            AudioAdapter adapter = (AudioAdapter) mRecyclerView.getAdapter();
            if (adapter != null) {
                item = (AudioItem) adapter.getItem(position);
            }
        }
        // Without an item or a service, only the current-track marker changes.
        if (item == null || mService == null) {
            return;
        }

        mService.setPlaylist(mPlaylist);
        mService.setPlayerType(mPlayerType);
        mService.setUseAudioCache(isInPodcastMode());
        Intent intent = new Intent(mService.getPlayAction(), null, this, mService.getClass());
        intent.putExtra("org.velreria.app08.extra.TRACK_INDEX", position);
        if (isInPodcastMode() && mAudioCacheService != null) {
            int seek = mAudioCacheService.getSeek(item.getFile());
            // Negative saved positions are not sent.
            if (seek >= 0) {
                intent.putExtra("org.velreria.app08.extra.SEEK_TO", seek);
            }
        }
        startService(intent);
        mTitle = null;

        // Binding with the play intent lets the connection callback sync the controls once it
        // arrives.
        if (!mBound) {
            mBinding = true;
            bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        } else {
            attachSeekBar();
        }
    }

    /**
     * Recolours shuffle and repeat from the current modes.
     */
    private void initializeIndicators() {
        setShuffleIndicator(getPlaylistMode());
        setRepeatIndicator(getRepeatMode());
    }

    /**
     * Sequential shows the shuffle icon in the disabled tint and shuffle shows it in the enabled
     * tint. Any other value gets the disabled tint and returns early.
     */
    private void setShuffleIndicator(Playlist.PlaylistMode mode) {
        ImageButton shuffleButton = (ImageButton) findViewById(org.velreria.app08.R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int colorShuffle;
            switch (mode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(org.velreria.app08.R.drawable.ic_shuffle_black_24dp));
                    colorShuffle = mediaControlsColorDisabled;
                    break;
                case SHUFFLE:
                    colorShuffle = mediaControlsColor;
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(mediaControlsColorDisabled, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleButton.setColorFilter(colorShuffle, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF shows the plain repeat icon in the disabled tint, ONE_TRACK shows the repeat-one icon in
     * the enabled tint, and ALL_TRACKS shows the plain icon, ending with the enabled tint.
     */
    private void setRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatIcon = (ImageView) findViewById(org.velreria.app08.R.id.indicator_repeat);
        if (repeatIcon != null) {
            int colorRepeat;
            switch (mode) {
                case OFF:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    colorRepeat = mediaControlsColorDisabled;
                    break;
                case ONE_TRACK:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    colorRepeat = mediaControlsColor;
                    break;
                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeUtils.getColor(this, org.velreria.app08.R.attr.colorPrimary));
                    colorRepeat = mediaControlsColor;
                    break;
                default:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(mediaControlsColorDisabled, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIcon.setColorFilter(colorRepeat, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Stores the mode by enum name; getRepeatModeFromPrefs reads it back with valueOf.
     */
    private void saveRepeatModeToPrefs(Playlist.RepeatMode mode) {
        SharedPreferences sharedPrefs = getPreferences();
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
    }

    /**
     * Stores the mode by enum name; getPlaylistModeFromPrefs reads it back with valueOf.
     */
    private void savePlaylistModeToPrefs(Playlist.PlaylistMode mode) {
        SharedPreferences sharedPrefs = getPreferences();
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }
    }

    /**
     * All shuffle and repeat state is stored in this file, not in the activity's own preferences.
     */
    private SharedPreferences getPreferences() {
        String name = isInAudioMode() ? AUDIO_PREFS_NAME : SOUNDBOARD_PREFS_NAME;
        SharedPreferences sharedPrefs = getSharedPreferences(name, Context.MODE_PRIVATE);
        return sharedPrefs;
    }

    /**
     * Music mode reads the preference, and other modes use sequential. The null fallbacks to the
     * playlist, then the service, then sequential are reached only if no preferences object is
     * returned.
     */
    private Playlist.PlaylistMode getPlaylistMode() {
        Playlist.PlaylistMode mode;
        if (isInMusicMode()) {
            mode = getPlaylistModeFromPrefs();
        } else {
            mode = Playlist.PlaylistMode.SEQUENTIAL;
        }
        if (mode == null) {
            if (mPlaylist != null) {
                mode = mPlaylist.getPlaylistMode();
            } else if (mService != null) {
                mode = mService.getPlaylistMode();
            } else {
                mode = Playlist.PlaylistMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Defaults to SEQUENTIAL when unset. valueOf throws if a stored name no longer matches the
     * enum.
     */
    private Playlist.PlaylistMode getPlaylistModeFromPrefs() {
        Playlist.PlaylistMode mode = null;
        SharedPreferences sharedPrefs = getPreferences();
        if (sharedPrefs != null) {
            String playlistMode = sharedPrefs.getString(PLAYLIST_MODE, Playlist.PlaylistMode.SEQUENTIAL.name());
            mode = Playlist.PlaylistMode.valueOf(playlistMode);
        }
        return mode;
    }

    /**
     * Radio and podcast are always OFF. Otherwise the stored value is used, which defaults to OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode;
        if (isInRadioMode() || isInPodcastMode()) {
            mode = Playlist.RepeatMode.OFF;
        } else {
            mode = getRepeatModeFromPrefs();
            if (mode == null) {
                if (mPlaylist != null) {
                    mode = mPlaylist.getRepeatMode();
                } else if (mService != null) {
                    mode = mService.getRepeatMode();
                } else {
                    mode = Playlist.RepeatMode.OFF;
                }
            }
        }
        return mode;
    }

    /**
     * Defaults to OFF when nothing is stored; returns null only if no preferences object is
     * available.
     */
    private Playlist.RepeatMode getRepeatModeFromPrefs() {
        Playlist.RepeatMode mode = null;
        SharedPreferences sharedPrefs = getPreferences();
        if (sharedPrefs != null) {
            String repeatMode = sharedPrefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(repeatMode);
        }
        return mode;
    }

    /**
     * AUTOMATIC in audio mode and MANUAL otherwise. It is set on every playlist built here.
     */
    private Playlist.PlaybackMode getPlaybackMode() {
        Playlist.PlaybackMode mode;
        if (isInAudioMode()) {
            mode = Playlist.PlaybackMode.AUTOMATIC;
        } else {
            mode = Playlist.PlaybackMode.MANUAL;
        }
        return mode;
    }

    /**
     * Resets only the bar and counter; the buttons and title are set separately by the Stopped
     * handling.
     */
    private void stopSeekBar() {
        if (mSeekBar == null) {
            mSeekBar = (SeekBar) findViewById(org.velreria.app08.R.id.seekbar);
        }
        if (mSeekBar != null) {
            mSeekBar.setProgress(0);
        }
        setTimeCurrent(INITIAL_COUNTER_STRING);
    }

    /**
     * Adapter callback for a row tap, forwarded to itemSelected.
     */
    @Override
    public void itemClicked(int position) {
        itemSelected(position);
    }

	/**
	 * Inflates the menu for the current mode, keeps or removes share, and keeps refresh only when
	 * the refresh action is needed. If progress was requested before the menu existed, it starts
	 * now that mRefresh is known. The last argument to the superclass is true in podcast mode or
	 * when global preferences are enabled.
	 */
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu items for use in the action bar
	    MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(isInMusicMode() ? org.velreria.app08.R.menu.audio_list_options_menu :
			(isInRadioMode() ? org.velreria.app08.R.menu.radio_list_options_menu :
			(isInPodcastMode() ? org.velreria.app08.R.menu.podcast_list_options_menu :
				org.velreria.app08.R.menu.soundboard_list_options_menu)), menu);
		if (bOptionsMenuShareEnabled) {
			MenuItem share = menu.findItem(org.velreria.app08.R.id.share);
			if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                share.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
			// Remove share item from the menu
			menu.removeItem(org.velreria.app08.R.id.share);
        }

        if (mNeedRefreshAction) {
            mRefresh = menu.findItem(org.velreria.app08.R.id.refresh);
            if (mStartProgressWhenActionReady) {
                startProgress();
            }
        } else {
            // mRefresh is nulled, so startProgress and stopProgress skip the menu.
            mRefresh = null;
            menu.removeItem(org.velreria.app08.R.id.refresh);
        }

		return super.onCreateOptionsMenu(menuInflater,
                menu, isInPodcastMode() || PreferenceUtils.areGlobalPrefsEnabled());
	}

    /**
     * Before each display, checks the items matching the current shuffle and repeat modes. The
     * sound board variant has no ALL_TRACKS item. In podcast mode, go-to-current is shown only
     * when the service holds this playlist and it has a current track.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (isInMusicMode()) {
            MenuItem shuffleMode = menu.findItem(org.velreria.app08.R.id.shuffle_mode);
            if (shuffleMode != null) {
                SubMenu shuffleModeSubMenu = shuffleMode.getSubMenu();
                if (shuffleModeSubMenu != null) {
                    Playlist.PlaylistMode playlistMode = getPlaylistMode();
                    int itemToCheck = org.velreria.app08.R.id.shuffle_mode_on;
                    switch (playlistMode) {
                        case SEQUENTIAL:
                            itemToCheck = org.velreria.app08.R.id.shuffle_mode_off;
                            break;
                        case SHUFFLE:
                            itemToCheck = org.velreria.app08.R.id.shuffle_mode_on;
                            break;
                        default:
                            // Do nothing
                            break;
                    }
                    MenuItem modeItem = shuffleModeSubMenu.findItem(itemToCheck);
                    if (modeItem != null) {
                        modeItem.setChecked(true);
                    }
                }
            }

            MenuItem repeatMode = menu.findItem(org.velreria.app08.R.id.repeat_mode);
            if (repeatMode != null) {
                SubMenu repeatModeSubMenu = repeatMode.getSubMenu();
                if (repeatModeSubMenu != null) {
                    Playlist.RepeatMode playlistMode = getRepeatMode();
                    int itemToCheck = org.velreria.app08.R.id.repeat_mode_off;
                    switch (playlistMode) {
                        case OFF:
                            itemToCheck = org.velreria.app08.R.id.repeat_mode_off;
                            break;
                        case ONE_TRACK:
                            itemToCheck = org.velreria.app08.R.id.repeat_mode_single;
                            break;
                        case ALL_TRACKS:
                            itemToCheck = org.velreria.app08.R.id.repeat_mode_all;
                            break;
                        default:
                            break;
                    }
                    MenuItem modeItem = repeatModeSubMenu.findItem(itemToCheck);
                    if (modeItem != null) {
                        modeItem.setChecked(true);
                    }
                }
            }
        } else if (isInSoundBoardMode()) {
            MenuItem repeatMode = menu.findItem(org.velreria.app08.R.id.repeat_mode);
            if (repeatMode != null) {
                SubMenu repeatModeSubMenu = repeatMode.getSubMenu();
                if (repeatModeSubMenu != null) {
                    Playlist.RepeatMode playlistMode = getRepeatMode();
                    int itemToCheck = org.velreria.app08.R.id.repeat_mode_off;
                    switch (playlistMode) {
                        case OFF:
                            itemToCheck = org.velreria.app08.R.id.repeat_mode_off;
                            break;
                        case ONE_TRACK:
                            itemToCheck = org.velreria.app08.R.id.repeat_mode_single;
                            break;
                        default:
                            break;
                    }
                    MenuItem modeItem = repeatModeSubMenu.findItem(itemToCheck);
                    if (modeItem != null) {
                        modeItem.setChecked(true);
                    }
                }
            }
        } else if (isInPodcastMode()) {
            MenuItem gotoCurrentTrackOption = menu.findItem(org.velreria.app08.R.id.goto_current_track);
            if (gotoCurrentTrackOption != null) {
                boolean enabled = true;
                if (mPlaylist == null || mService == null) {
                    enabled = false;
                } else {
                    boolean isSamePlaylist = mPlaylist.hasSameIds(mService.getPlaylist());
                    int currentTrack = mPlaylist.getCurrentTrack();
                    if (!isSamePlaylist || currentTrack == -1) {
                        enabled = false;
                    }
                }
                gotoCurrentTrackOption.setVisible(enabled);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Delegates to the shared ParentCheck with the theme name used by this activity.
     */
    @Override
    protected boolean isParentReachable() {
        return mParentCheck.isParentReachable(this, "material");
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles each menu action and returns true when it consumed the item; anything not handled
     * goes to the superclass. The shuffle items leave success false, so after changing the mode
     * they also reach the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean success = false;
        switch (item.getItemId()) {
			case org.velreria.app08.R.id.goto_current_track:
				if (mPlaylist != null && mService != null && isInPodcastMode()) {
					boolean isSamePlaylist = mPlaylist.hasSameIds(mService.getPlaylist());
					int currentTrack = mPlaylist.getCurrentTrack();
					if (isSamePlaylist && currentTrack != -1) {
						Intent intent = new Intent(this, Audio44600.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("TRACK_INDEX", currentTrack);
                        Audio44600_PlaylistManager.setPlaylist(mPlaylist);
						startActivity(intent);
						success = true;
					}
				}
				// Go-to-current always reports the item as handled, and toasts no_current_track
				// when it could not open the row.
				if (!success) {
                    Toast.makeText(this, org.velreria.app08.R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				success = true;
				break;

			// Saves the scroll position first, then starts a fresh expansion of the remote items.
			case org.velreria.app08.R.id.refresh:
                saveListPositionToPrefs();
                expandRemotePlaylistItems();

                AndromoFirebaseAnalytics.recordEvent(
                        getFirebaseActivityTypeEventName(), "activity_name", getActivityTitleForAnalytics(), "action", "Refresh");
                AnalyticsUtils.trackUserEvent(ACTIVITY_TYPE, "Refresh", "Audio44600", null);
            	AnalyticsUtils.trackAndromoEvent(ACTIVITY_TYPE, "Refresh", null, null);
            	success = true;
	        	break;

			case org.velreria.app08.R.id.share:
				Intent shareIntent = createShareIntent();
				if (shareIntent != null) {
					startActivity(shareIntent);
					success = true;
				}
				break;

			// Sends the service's stop action; reported as handled even without a service.
			case org.velreria.app08.R.id.stop:
				if (mService != null) {
		            Intent intent = new Intent(mService.getStopAction(),
                            null,
                            this,
                            mService.getClass());
		            startService(intent);
		        }
				success = true;
				break;

			case org.velreria.app08.R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, null);
				break;

			case org.velreria.app08.R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, null);
				break;

            // The repeat items need a playlist; without one they fall through to the superclass.
            case org.velreria.app08.R.id.repeat_mode_off:
                if (mPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    success = true;
                }
                break;

            case org.velreria.app08.R.id.repeat_mode_all:
                if (mPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    success = true;
                }
                break;

            case org.velreria.app08.R.id.repeat_mode_single:
                if (mPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    success = true;
                }
                break;

            case org.velreria.app08.R.id.preferences:
                Intent intent = null;
                if (isInPodcastMode()) {
                    intent = new Intent(this, PodcastPreferences.class);
                }
                if (intent != null) {
                    startActivity(intent);
                    success = true;
                }
                break;
        }

        if (!success) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
        }
        return success;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

	/**
	 * Saves the track-info fields and progress flags that onCreate reads back. The scroll offset
	 * is written only while the dialog is shown and its scrollview is found.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
        // Only a non-null item is stored, so after recreation a missing key means no fetch was in
        // progress.
        if (mGettingTrackInfo != null) outState.putParcelable("GettingTrackInfo", mGettingTrackInfo);
        outState.putString("LastBad7Html", mLastBad7Html);
        outState.putBoolean("ShowingTrackInfo", mShowingTrackInfo);
        if (mShowingTrackInfo && mTrackInfoView != null) {
            // Save scroll Y position
            View scrollView = mTrackInfoView.findViewById(org.velreria.app08.R.id.scrollview);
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
    protected void onResume() {
    	super.onResume();
    }

    /**
     * Saves the list position each time the activity leaves the foreground, and clears the
     * orientation flag.
     */
    protected void onPause() {
        super.onPause();

        saveListPositionToPrefs();

        mOrientationChanging = false;
    }

    /**
     * The system calls this only during a configuration change, so it marks one as in progress.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        mOrientationChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, and cancels
     * the cache refresh. It then undoes what onStart set up: it unbinds, stops blinking,
     * unregisters the receivers and forgets the cached views so they are looked up again. The
     * refresh progress is stopped last.
     */
    protected void onStop() {
    	super.onStop();
        if (mPlaylistIsExpandable && !Audio44600_PlaylistManager.isSavingOrExpanding(this)) {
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
     * Cancels any pending metadata fetch, clears the fetch marker and drops the service reference.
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
     * The item id is the row position and the group id is the action, as set in createContextMenu;
     * id -1 goes to the superclass. Ringtone-type actions first need system-settings write access
     * and then storage permission. Download, cancel, play, pause, stop, rewind and delete act
     * through the service or the cache service.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
			case ID_CONTEXT_MENU_RINGTONE:
				if (bContextRingtoneEnabled) {
                    // Below API 23, canModifySystemSettings is true, so this goes straight to the
                    // storage permission step.
                    if (canModifySystemSettings()) {
                        requestWriteExternalStoragePermission(
                                REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE, position);
                    } else {
                        askToModifySystemSettings(REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE, position);
                    }
					return true;
				}
				break;
			case ID_CONTEXT_MENU_NOTIFICATION_SOUND:
				if (bContextNotificationSoundEnabled) {
                    if (canModifySystemSettings()) {
                        requestWriteExternalStoragePermission(
                                REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION, position);
                    } else {
                        askToModifySystemSettings(
                                REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION, position);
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
					Intent shareIntent = createShareIntent(position);
					if (shareIntent != null) {
			    		startActivity(shareIntent);
                        return true;
					}
				}
                break;
            // Only streaming items that are not isShoutcast are downloaded. The play request is
            // packed as a PendingIntent and given to the bound cache service, or sent as extras
            // with AUTOPLAY true when the cache service is not bound.
            case ID_CONTEXT_MENU_DOWNLOAD_AND_PLAY:
                if (mPlaylist != null) {
                    AudioItem item1 = mPlaylist.getItem(position);
                    if (item1 != null &&
                            item1.isStreaming() && !item1.getTrackType().isShoutcast()) {

                        // A fresh request code for each download keeps every autoplay
                        // PendingIntent distinct.
                        int requestCode = RequestCode.getNext();
                        PendingIntent autoplayIntent = getPendingLoadAndPlayIntent(
                                this, mPlaylist, 0, position, item1.getTitle(), requestCode, 0);
                        if (autoplayIntent != null) {
                            if (mAudioCacheService != null) {
                                mAudioCacheService.downloadAndAddToCache(item1.getFile(), false, true, autoplayIntent);
                            } else {
                                Intent downloadIntent = new Intent(
                                        "org.velreria.app08.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("org.velreria.app08.extra.FROM_URI", item1.getFile());
                                downloadIntent.putExtra("org.velreria.app08.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("org.velreria.app08.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(downloadIntent);
                            }
                            AndromoFirebaseAnalytics.recordEvent(
                                    getFirebaseActivityTypeEventName(), "activity_name", getActivityTitleForAnalytics(), "action", "Play");
                            AnalyticsUtils.trackUserEvent(ACTIVITY_TYPE, "Play", "Audio44600", null);
                        } else {
                            Toast.makeText(this, org.velreria.app08.R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                    } else {
                        return true;
                    }
                }
                break;
            case ID_CONTEXT_MENU_DOWNLOAD:
                if (mPlaylist != null) {
                    AudioItem item1 = mPlaylist.getItem(position);
                    if (item1 != null &&
                            item1.isStreaming() && !item1.getTrackType().isShoutcast()) {
                        if (mAudioCacheService != null) {
                            mAudioCacheService.downloadAndAddToCache(item1.getFile(), false, false);
                        } else {
                            Intent intent = new Intent(
                                    "org.velreria.app08.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("org.velreria.app08.extra.FROM_URI", item1.getFile());
                            intent.putExtra("org.velreria.app08.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    } else {
                        return true;
                    }
                }
                break;
            case ID_CONTEXT_MENU_CANCEL_DOWNLOAD:
                if (mPlaylist != null && mAudioCacheService != null) {
                    AudioItem item1 = mPlaylist.getItem(position);
                    if (item1 != null) {
                        mAudioCacheService.cancelDownload(item1.getFile());
                    } else {
                        return true;
                    }
                }
                break;
            // Stream and play both go through playTrack for the row.
            case ID_CONTEXT_MENU_STREAM:
            case ID_CONTEXT_MENU_PLAY:
                playTrack(position);
                AndromoFirebaseAnalytics.recordEvent(
                        getFirebaseActivityTypeEventName(), "activity_name", getActivityTitleForAnalytics(), "action", "Play");
                AnalyticsUtils.trackUserEvent(ACTIVITY_TYPE, "Play", "Audio44600", null);
                break;
            // Pause and stop act only when the row is the current track of the service's playlist;
            // otherwise nothing is sent.
            case ID_CONTEXT_MENU_PAUSE:
                if (mService != null && mPlaylist != null) {
                    boolean isSamePlaylist = mPlaylist.hasSameIds(mService.getPlaylist());
                    boolean isCurrentTrack = mPlaylist.isCurrentTrack(position);
                    if (isSamePlaylist && isCurrentTrack) {
                        mService.setPlayerType(mPlayerType);
                        mService.setUseAudioCache(isInPodcastMode());
                        Intent intent = new Intent(mService.getPauseAction(),
                                null,
                                this,
                                mService.getClass());
                        startService(intent);
                    } else {
                        return true;
                    }
                }
                break;
            case ID_CONTEXT_MENU_STOP:
                if (mService != null && mPlaylist != null) {
                    boolean isSamePlaylist = mPlaylist.hasSameIds(mService.getPlaylist());
                    boolean isCurrentTrack = mPlaylist.isCurrentTrack(position);
                    if (isSamePlaylist && isCurrentTrack) {
                        mService.setPlayerType(mPlayerType);
                        mService.setUseAudioCache(isInPodcastMode());
                        Intent intent = new Intent(mService.getStopAction(),
                                null,
                                this,
                                mService.getClass());
                        startService(intent);
                    } else {
                        return true;
                    }
                }
                break;
            // For the playing track, it seeks the service to 0 and clears the saved seek. For
            // another row it only clears the saved seek, which needs the cache service. The rows
            // redraw when anything was rewound.
            case ID_CONTEXT_MENU_REWIND:
                if (mService != null && mPlaylist != null) {
                    boolean isSamePlaylist = mPlaylist.hasSameIds(mService.getPlaylist());
                    boolean isCurrentTrack = mPlaylist.isCurrentTrack(position);
                    boolean rewound = false;
                    if (isSamePlaylist && isCurrentTrack) {
                        mService.setPlayerType(mPlayerType);
                        mService.setUseAudioCache(isInPodcastMode());
                        mService.seekTo(0);
                        if (mAudioCacheService != null) {
                            mAudioCacheService.setSeek(mPlaylist.getFile(position), 0);
                        }
                        rewound = true;
                    } else {
                        if (mAudioCacheService != null) {
                            mAudioCacheService.setSeek(mPlaylist.getFile(position), 0);
                            rewound = true;
                        }
                    }
                    if (rewound) {
                        RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        return true;
                    }
                }
                break;
            case ID_CONTEXT_MENU_DELETE:
                if (mPlaylist != null) {
                    AudioItem item1 = mPlaylist.getItem(position);
                    if (item1 != null) {
                        if (mAudioCacheService != null) {
                            mAudioCacheService.deleteAndRemoveFromCache(item1.getFile());
                        } else {
                            Intent intent = new Intent(
                                    "org.velreria.app08.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("org.velreria.app08.extra.FROM_URI", item1.getFile());
                            startService(intent);
                        }
                    } else {
                        return true;
                    }
                }
                break;
            // The item is stored before showDialog because onPrepareDialog reads mGettingTrackInfo
            // to start the fetch.
            case ID_CONTEXT_MENU_TRACK_INFO: {
                if (mPlaylist != null) {
                    AudioItem item1 = mPlaylist.getItem(position);
                    if (item1 != null) {
                        mGettingTrackInfo = item1;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                return true;
            }
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Builds the long-press menu for a valid row, using the action as the group id and the row as
     * the item id. Outside podcast mode it offers track info, the enabled ringtone-type entries
     * and share. Podcast mode with a bound cache adds entries by cache status: download, cancel
     * and stream for uncached streams, and play, pause, stop, rewind and delete otherwise.
     */
    @Override
    public void createContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo, int position) {
        if (mPlaylist == null || !mPlaylist.isValidTrack(position)) {
            return;
        }
        boolean isSamePlaylist;
        int index = position;
        AudioItem item = mPlaylist.getItem(index);
		if (item != null) {
			menu.setHeaderTitle(item.getTitle());
            if (isInAudioMode()) {
                menu.add(ID_CONTEXT_MENU_TRACK_INFO, index, 0, org.velreria.app08.R.string.audio_context_menu_track_info);
            }
		} else {
			menu.setHeaderTitle(org.velreria.app08.R.string.audio_context_menu_title);
		}
        if (isInPodcastMode()) {
            if (mAudioCacheService != null) {
                if (item != null &&
                        item.isStreaming() &&
                        !item.isShoutcast() &&
                        !mAudioCacheService.isCached(item.getFile())) {
                    // Download is offered only when downloads are enabled and the item is not
                    // queued, downloading, downloaded or playing. Download-and-play is also left
                    // out while the item is streaming.
                    if (mDownloadEnabled && canDownload(item.getFile())) {
                        CacheItem.Status status = mAudioCacheService.getStatus(item.getFile());
                        if (status != CacheItem.Status.STREAMING) {
                            menu.add(ID_CONTEXT_MENU_DOWNLOAD_AND_PLAY, index, 0, org.velreria.app08.R.string.audio_context_menu_download_and_play);
                        }
                        menu.add(ID_CONTEXT_MENU_DOWNLOAD, index, 0, org.velreria.app08.R.string.audio_context_menu_download);
                    }
                    if (isDownloading(item.getFile())) {
                        menu.add(ID_CONTEXT_MENU_CANCEL_DOWNLOAD, index, 0, org.velreria.app08.R.string.audio_context_menu_cancel_download);
                    }
                    if (canStream(item.getFile())) {
                        menu.add(ID_CONTEXT_MENU_STREAM, index, 0, org.velreria.app08.R.string.audio_context_menu_stream);
                    }

                    isSamePlaylist = mService != null && mPlaylist.hasSameIds(mService.getPlaylist());
                    boolean isCurrentTrack = isSamePlaylist && mPlaylist.isCurrentTrack(index);

                    // isCurrentTrack is only true when mService is non-null.
                    if (isCurrentTrack && mService.isPlaying()) {
                        menu.add(ID_CONTEXT_MENU_PAUSE, index, 0, org.velreria.app08.R.string.audio_context_menu_pause);
                    }
                    if (isCurrentTrack && (mService.isPlaying() || mService.isPaused())) {
                        menu.add(ID_CONTEXT_MENU_STOP, index, 0, org.velreria.app08.R.string.audio_context_menu_stop);
                        if (mService != null && mService.getCurrentPosition() > 0) {
                            menu.add(ID_CONTEXT_MENU_REWIND, index, 0, org.velreria.app08.R.string.audio_context_menu_rewind);
                        }
                    } else {
                        int seek = mAudioCacheService.getSeek(item.getFile());
                        if (seek > 0) {
                            menu.add(ID_CONTEXT_MENU_REWIND, index, 0, org.velreria.app08.R.string.audio_context_menu_rewind);
                        }
                    }
                }
                else
                {
                    isSamePlaylist = mService != null && mPlaylist.hasSameIds(mService.getPlaylist());
                    boolean isCurrentTrack = isSamePlaylist && mPlaylist.isCurrentTrack(index);
                    AudioService.State state = mPlaylist.getPlayerState();

                    // The player state here is read from the playlist, not from the service.
                    if (!isCurrentTrack || state != AudioService.State.Playing) {
                        menu.add(ID_CONTEXT_MENU_PLAY,
                                index,
                                0,
                                org.velreria.app08.R.string.audio_context_menu_play);
                    }
                    if (isCurrentTrack) {
                        if (state == AudioService.State.Playing || state == AudioService.State.Preparing) {
                            menu.add(ID_CONTEXT_MENU_PAUSE,
                                    index,
                                    0,
                                    org.velreria.app08.R.string.audio_context_menu_pause);
                        }
                        if (state != AudioService.State.Stopped) {
                            menu.add(ID_CONTEXT_MENU_STOP,
                                    index,
                                    0,
                                    org.velreria.app08.R.string.audio_context_menu_stop);
                        }
                        if (mService != null && mService.getCurrentPosition() > 0) {
                            menu.add(ID_CONTEXT_MENU_REWIND,
                                    index,
                                    0,
                                    org.velreria.app08.R.string.audio_context_menu_rewind);
                        }
                    } else {
                        int seek = mAudioCacheService.getSeek(item.getFile());
                        if (seek > 0) {
                            menu.add(ID_CONTEXT_MENU_REWIND, index, 0, org.velreria.app08.R.string.audio_context_menu_rewind);
                        }
                    }
                    if (item != null && mAudioCacheService.isCached(item.getFile())) {
                        menu.add(ID_CONTEXT_MENU_DELETE, index, 0, org.velreria.app08.R.string.audio_context_menu_delete);
                    }
                }
            }
			if (bContextShareEnabled) {
	        	menu.add(ID_CONTEXT_MENU_SHARE, index, 0, org.velreria.app08.R.string.audio_context_menu_share);
	        }
		}
        else
        {
			if (bContextRingtoneEnabled && isPhone()) {
	        	menu.add(ID_CONTEXT_MENU_RINGTONE, index, 0, org.velreria.app08.R.string.audio_context_menu_ringtone);
	        }
			if (bContextNotificationSoundEnabled) {
	        	menu.add(ID_CONTEXT_MENU_NOTIFICATION_SOUND, index, 0, org.velreria.app08.R.string.audio_context_menu_notification_sound);
	        }
			if (bContextAlarmSoundEnabled) {
	        	menu.add(ID_CONTEXT_MENU_ALARM_SOUND, index, 0, org.velreria.app08.R.string.audio_context_menu_alarm_sound);
	        }
	        if (bContextShareEnabled) {
	        	menu.add(ID_CONTEXT_MENU_SHARE, index, 0, org.velreria.app08.R.string.audio_context_menu_share);
			}
        }
    }

    /**
     * False without the cache service. Otherwise it is false for QUEUED, DOWNLOADING, DOWNLOADED
     * and PLAYING, and true for every other status, including a null status.
     */
    private boolean canDownload(String fromUri) {
        if (mAudioCacheService == null) {
            return false;
        }
        CacheItem.Status status = mAudioCacheService.getStatus(fromUri);
        return status != CacheItem.Status.QUEUED &&
                status != CacheItem.Status.DOWNLOADING &&
                status != CacheItem.Status.DOWNLOADED &&
                status != CacheItem.Status.PLAYING;
    }

    /**
     * Like canDownload, but STREAMING blocks it instead of QUEUED, so a queued item can still be
     * streamed.
     */
    private boolean canStream(String fromUri) {
        if (mAudioCacheService == null) {
            return false;
        }
        CacheItem.Status status = mAudioCacheService.getStatus(fromUri);
        return status != CacheItem.Status.STREAMING &&
                status != CacheItem.Status.DOWNLOADING &&
                status != CacheItem.Status.DOWNLOADED &&
                status != CacheItem.Status.PLAYING;
    }

    /**
     * True while the file is waiting in the queue or being fetched.
     */
    private boolean isDownloadingOrQueued(String fromUri) {
        if (mAudioCacheService == null) {
            return false;
        }
        CacheItem.Status status = mAudioCacheService.getStatus(fromUri);
        return status == CacheItem.Status.QUEUED ||
                status == CacheItem.Status.DOWNLOADING;
    }

    /**
     * Unlike isDownloadingOrQueued, a queued file does not count; this decides whether cancel is
     * offered.
     */
    private boolean isDownloading(String fromUri) {
        if (mAudioCacheService == null) {
            return false;
        }
        CacheItem.Status status = mAudioCacheService.getStatus(fromUri);
        return status == CacheItem.Status.DOWNLOADING;
    }

    /**
     * Resolves the name through the cache service's path and checks that the file exists. A
     * missing service or an empty name gives false.
     */
    private boolean cacheFileExists(String fileName) {
        if (mAudioCacheService == null || fileName == null || fileName.length() <= 0) {
            return false;
        }
        File cachePath = new File(mAudioCacheService.getCacheFilePath(fileName));
        return cachePath.exists();
    }

    /**
     * Starts a new refresh task and stores it, so onStop can cancel it.
     */
    private void refreshAudioCache() {
        mRefreshAudioCacheTask = new RefreshAudioCacheTask();
        if (mRefreshAudioCacheTask != null) {
            mRefreshAudioCacheTask.execute();
        }
    }

    // An AsyncTask that checks every file in the audio cache to see if it exists.
    // If it doesn't, its cached flag or status is reset.
    class RefreshAudioCacheTask extends AsyncTask<Void, Void, Boolean> {
        private static final String TAG = "RefreshAudioCacheTask";

        /**
         * Checks every playlist item that has a cache entry. Cached entries whose file cannot be
         * confirmed lose the cached flag, and DOWNLOADED entries become cached or go back to NONE.
         * With a service it also restarts QUEUED downloads, marks stale PLAYING or STREAMING
         * entries STOPPED, and stamps the current item with the live state. Returns whether
         * anything changed.
         */
        @Override
        protected Boolean doInBackground(Void... params) {
            boolean changed = false;
            boolean readable;
            boolean writeable;
            if (mPlaylist != null && mAudioCacheService != null) {
                readable = FileUtils.isExternalStorageReadable();
                writeable = FileUtils.isExternalStorageWriteable();
                if (mService != null) {
                    boolean isSamePlaylist = mPlaylist.hasSameIds(mService.getPlaylist());
                    // AudioItem.emptyItem stands in for the current item when the service plays
                    // another playlist, so no row matches it.
                    AudioItem currentItem = isSamePlaylist ? mService.getCurrentItem() : AudioItem.emptyItem();
                    int count = mPlaylist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = mPlaylist.getItem(i);
                        if (item != null) {
                            String key = item.getFile();
                            boolean isCurrentItem = item.hasSameFileAs(currentItem);
                            if (mAudioCacheService.containsKey(key)) {
                                CacheItem cacheItem = mAudioCacheService.get(key);
                                if (cacheItem.isCached()) {
                                    boolean erase = true;
                                    // Unreadable storage counts as a missing file, so the cached
                                    // flag is dropped.
                                    if (readable) {
                                        if (cacheFileExists(cacheItem.getCacheFile())) {
                                            erase = false;
                                        }
                                    }
                                    if (erase) {
                                        mAudioCacheService.setIsCached(key, false);
                                        changed = true;
                                    }
                                } else {
                                    CacheItem.Status status = cacheItem.getStatus();
                                    if (status == CacheItem.Status.DOWNLOADED) {
                                        boolean erase = true;
                                        if (readable) {
                                            if (cacheFileExists(cacheItem.getCacheFile())) {
                                                erase = false;
                                            }
                                        }
                                        if (erase) {
                                            mAudioCacheService.setStatus(key, CacheItem.Status.NONE);
                                        } else {
                                            mAudioCacheService.setIsCached(key, true);
                                        }
                                        changed = true;
                                    }
                                }
                                CacheItem.Status status = cacheItem.getStatus();
                                // QUEUED items are requested again when storage is writable. Other
                                // statuses go on to the stale-playback check.
                                if (writeable && status == CacheItem.Status.QUEUED) {
                                    if (item.isStreaming() && !item.getTrackType().isShoutcast()) {
                                        mAudioCacheService.downloadAndAddToCache(item.getFile(), false, false);
                                    }
                                } else {
                                    boolean erase = status == CacheItem.Status.PLAYING ||
                                            status == CacheItem.Status.STREAMING;
                                    if (erase) {
                                        // Only rows other than the service's current item are
                                        // reset to STOPPED.
                                        if (!isSamePlaylist || !isCurrentItem) {
                                            mAudioCacheService.setStatus(key, CacheItem.Status.STOPPED);
                                            changed = true;
                                        }
                                    }
                                }
                            }
                            // The current item becomes STREAMING or PLAYING depending on whether
                            // the service reads a remote source, or PAUSED when paused. NONE
                            // leaves the entry untouched.
                            if (isSamePlaylist && isCurrentItem) {
                                CacheItem.Status status = CacheItem.Status.NONE;
                                if (mService.isPlaying()) {
                                    if (mService.isRemoteDataSource()) {
                                        status = CacheItem.Status.STREAMING;
                                    } else {
                                        status = CacheItem.Status.PLAYING;
                                    }
                                } else if (mService.isPaused()) {
                                    status = CacheItem.Status.PAUSED;
                                }
                                if (status != CacheItem.Status.NONE) {
                                    mAudioCacheService.setStatus(key, status);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, only the file-existence checks run.
                    int count = mPlaylist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = mPlaylist.getItem(i);
                        if (item != null) {
                            String key = item.getFile();
                            if (mAudioCacheService.containsKey(key)) {
                                CacheItem cacheItem = mAudioCacheService.get(key);
                                if (cacheItem.isCached()) {
                                    boolean erase = true;
                                    if (readable) {
                                        if (cacheFileExists(cacheItem.getCacheFile())) {
                                            erase = false;
                                        }
                                    }
                                    if (erase) {
                                        mAudioCacheService.setIsCached(key, false);
                                        changed = true;
                                    }
                                } else {
                                    CacheItem.Status status = cacheItem.getStatus();
                                    if (status == CacheItem.Status.DOWNLOADED) {
                                        boolean erase = true;
                                        if (readable) {
                                            if (cacheFileExists(cacheItem.getCacheFile())) {
                                                erase = false;
                                            }
                                        }
                                        if (erase) {
                                            mAudioCacheService.setStatus(key, CacheItem.Status.NONE);
                                        } else {
                                            mAudioCacheService.setIsCached(key, true);
                                        }
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return new Boolean(changed);
        }

        /**
         * Redraws the rows only when the task was not cancelled and reported a change.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            if (!isCancelled() && result) {
                if (mRecyclerView != null) {
                    RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Starts the metadata fetch behind the progress dialog. isShoutcast items use SevenTask unless
     * their address last failed, in which case empty data is shown. Other items read tags from an
     * asset descriptor or from the file path. Each success or fallback removes the progress dialog
     * and shows DIALOG_TRACK_INFO, while a null item only shows a toast.
     */
    private void getTrackInfo(final AudioItem audioItem) {
        if (audioItem != null) {
            if (audioItem.getTrackType().isShoutcast()) {
                // Marks the fetch as in progress only on the SevenTask path; the skip path goes
                // straight to showShoutcastTrackInfo.
                if (canTry7Html(audioItem.getFile())) {
                    mGettingTrackInfo = audioItem;
                    SevenTask.Listener listener = new SevenTask.Listener() {
                        @Override
                        public void onCompleted(SevenData item) {
                            showShoutcastTrackInfo(audioItem, item);
                        }

                        // Only the two listed error codes store the address; other codes leave
                        // mLastBad7Html unchanged.
                        @Override
                        public void onError(final String html, int errorCode) {
                            // Remember the address so its 7.html is not tried again.
                            switch (errorCode) {
                                case SevenTask.ERROR_BAD_SPEC:
                                case SevenTask.ERROR_NO_SEVEN_HTML:
                                    mLastBad7Html = html;
                                    break;
                                default:
                                    break;
                            }
                        }
                    };
                    SevenTask sevenTask = new SevenTask(listener);
                    mTrackInfoMetadataTask = sevenTask;
                    sevenTask.execute(audioItem.getFile());
                } else {
                    showShoutcastTrackInfo(audioItem, SevenData.emptyItem());
                }
            } else {
                mGettingTrackInfo = audioItem;
                MediaMetadataTaskCompletedListener listener = new MediaMetadataTaskCompletedListener() {
                    @Override
                    public void onCompleted(MediaMetadata item) {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                        mGettingTrackInfo = null;
                        mTrackInfoTitle = audioItem.getTitle();
                        // Null metadata still shows the dialog, with only the title and
                        // description filled.
                        if (item != null) {
                            mTrackInfoArtist = item.getArtist();
                            mTrackInfoAlbum = item.getAlbum();
                            mTrackInfoYear = item.getYear();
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
                // Asset paths are prefixed with the playlist folder when it is set. For example,
                // folder F and file a.mp3 open F/a.mp3.
                if (audioItem.isAsset()) {
                    AssetMediaMetadataTask assetTask = new AssetMediaMetadataTask(listener);
                    mTrackInfoMetadataTask = assetTask;
                    try {
                        String filename = audioItem.getFile();
                        String folder = mPlaylist.getFolder();
                        if (folder != null && !"".equals(folder)) {
                            filename = folder + "/" + filename;
                        }
                        AssetFileDescriptor afd = getAssets().openFd(filename);
                        assetTask.execute(afd);
                    } catch (IOException e) {
                        e.printStackTrace();
                        // Do not display MediaMetadata on the dialog.
                        mTrackInfoMetadataTask = null;
                        mGettingTrackInfo = null;
                        if (mHandler != null) {
                            // If the asset cannot be opened, the dialog still shows through the
                            // handler, with the title and description and no tags.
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
                    MediaMetadataTask metadataTask = new MediaMetadataTask(listener);
                    mTrackInfoMetadataTask = metadataTask;
                    metadataTask.execute(audioItem.getFile());
                }
            }
        } else {
            // A null item only removes the spinner and shows a toast.
            if (mHandler != null) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                        Toast.makeText(Audio44600.this, org.velreria.app08.R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                    }
                });
            }

            AnalyticsUtils.trackAndromoEvent(ACTIVITY_TYPE, "Show Track Info", "Error (AudioItem null)", null);
        }
    }

    /**
     * False for null, or for the address that last failed; any other address is tried.
     */
    private boolean canTry7Html(String audioItemFile) {
        return audioItemFile != null && !audioItemFile.equals(mLastBad7Html);
    }

    /**
     * Clears the fetch state at once, then posts the dialog swap through mHandler.
     */
    private void showShoutcastTrackInfo(final AudioItem audioItem, final SevenData item) {
        mTrackInfoMetadataTask = null;
        mGettingTrackInfo = null;
        if (mHandler != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    setTrackInfoFromSevenData(audioItem, item);
                    mTrackInfoScrollY = 0;
                    mShowingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    // The label is computed when the post runs, so it reflects mLastBad7Html at
                    // that moment.
                    AnalyticsUtils.trackAndromoEvent(
                            ACTIVITY_TYPE, "Show Track Info", canTry7Html(audioItem.getFile()) ? "Valid 7.html" : "Invalid 7.html", null);
                }
            });
        }
    }

    /**
     * With real data, the title becomes the item title, a blank line, then the song title, or just
     * the item title when there is no song title; the extra block lists status, listeners, peak,
     * max and bitrate lines. null or the emptyItem instance gives only the title and description.
     * Artist, album and year are always cleared.
     */
    private void setTrackInfoFromSevenData(AudioItem audioItem, SevenData item) {
        if (item != null && item != SevenData.emptyItem()) {
            String lineSeparator = System.getProperty("line.separator");
            mTrackInfoTitle = item.getSongTitle().length() > 0 ?
                    audioItem.getTitle() +
                            lineSeparator +
                            lineSeparator + item.getSongTitle() : audioItem.getTitle();
            StringBuilder sb = new StringBuilder();
            // Any non-zero stream status is shown as online.
            int streamStatus = item.getStreamStatus();
            sb.append(getString(streamStatus != 0 ?
                    org.velreria.app08.R.string.metadata_status_online : org.velreria.app08.R.string.metadata_status_offline));
            sb.append(lineSeparator);
            sb.append(getString(org.velreria.app08.R.string.metadata_current_listeners,
                    item.getCurrentListeners(), item.getUniqueListeners()));
            sb.append(lineSeparator);
            sb.append(getString(org.velreria.app08.R.string.metadata_peak_listeners, item.getPeakListeners()));
            sb.append(lineSeparator);
            sb.append(getString(org.velreria.app08.R.string.metadata_max_listeners, item.getMaxListeners()));
            sb.append(lineSeparator);
            sb.append(getString(org.velreria.app08.R.string.metadata_bitrate, item.getBitrate()));
            mTrackInfoShoutcast = sb.toString();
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
	 * Runs before each display. For track info it fills each section from the stored fields, hides
	 * the heading, divider and text of empty ones, and restores the scroll. For the progress
	 * dialog it starts the fetch, so each display of it starts a new fetch.
	 */
	@Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                if (mShowingTrackInfo && mTrackInfoView != null) {
                    TextView titleText = (TextView) mTrackInfoView.findViewById(org.velreria.app08.R.id.title_text);
                    if (titleText != null) {
                        titleText.setText(mTrackInfoTitle != null && mTrackInfoTitle.length() > 0 ?
                                mTrackInfoTitle : getString(org.velreria.app08.R.string.track_has_no_title));
                    }

                    View artistLabel = mTrackInfoView.findViewById(org.velreria.app08.R.id.artist_heading);
                    View artistLine = mTrackInfoView.findViewById(org.velreria.app08.R.id.artist_line);
                    TextView artistText = (TextView) mTrackInfoView.findViewById(org.velreria.app08.R.id.artist_text);
                    if (mTrackInfoArtist != null && mTrackInfoArtist.length() > 0) {
                        if (artistLabel != null) {
                            artistLabel.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(mTrackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistLabel != null) {
                            artistLabel.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    View albumLabel = mTrackInfoView.findViewById(org.velreria.app08.R.id.album_heading);
                    View albumLine = mTrackInfoView.findViewById(org.velreria.app08.R.id.album_line);
                    TextView albumText = (TextView) mTrackInfoView.findViewById(org.velreria.app08.R.id.album_text);
                    if (mTrackInfoAlbum != null && mTrackInfoAlbum.length() > 0) {
                        if (albumLabel != null) {
                            albumLabel.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(mTrackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumLabel != null) {
                            albumLabel.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    View yearLabel = mTrackInfoView.findViewById(org.velreria.app08.R.id.year_heading);
                    View yearLine = mTrackInfoView.findViewById(org.velreria.app08.R.id.year_line);
                    TextView yearText = (TextView) mTrackInfoView.findViewById(org.velreria.app08.R.id.year_text);
                    if (mTrackInfoYear != null && mTrackInfoYear.length() > 0) {
                        if (yearLabel != null) {
                            yearLabel.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(mTrackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearLabel != null) {
                            yearLabel.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastLabel = mTrackInfoView.findViewById(org.velreria.app08.R.id.shoutcast_heading);
                    View shoutcastLine = mTrackInfoView.findViewById(org.velreria.app08.R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) mTrackInfoView.findViewById(org.velreria.app08.R.id.shoutcast_text);

                    if (mTrackInfoShoutcast != null && mTrackInfoShoutcast.length() > 0) {
                        if (shoutcastLabel != null) {
                            shoutcastLabel.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(mTrackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastLabel != null) {
                            shoutcastLabel.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    View descriptionLabel = mTrackInfoView.findViewById(org.velreria.app08.R.id.description_heading);
                    View descriptionLine = mTrackInfoView.findViewById(org.velreria.app08.R.id.description_line);
                    final TextView descriptionText = (TextView) mTrackInfoView.findViewById(org.velreria.app08.R.id.description_text);

                    if (mTrackInfoDescription != null && mTrackInfoDescription.length() > 0) {
                        if (descriptionLabel != null) {
                            descriptionLabel.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(mTrackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) mTrackInfoView.findViewById(org.velreria.app08
                                    .R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll happens after layout has measured the new
                                // text.
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        // Restore scroll x,y position
                                        scrollView.scrollTo(0, mTrackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionLabel != null) {
                            descriptionLabel.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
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
     * The dialog API creates each id once and reuses it. The track-info view is kept in
     * mTrackInfoView for onPrepareDialog, and closing it either way clears mShowingTrackInfo.
     * Cancelling the progress dialog cancels the fetch and removes the dialog, so the next request
     * builds a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater layoutInflater = LayoutInflater.from(Audio44600.this);
                mTrackInfoView = layoutInflater.inflate(org.velreria.app08.R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(Audio44600.this)
                        .setTitle(org.velreria.app08.R.string.track_info_dialog_title).setView(mTrackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                mShowingTrackInfo = false;
                            }
                    }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            mShowingTrackInfo = false;
                        }
                    }).create();

            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(org.velreria.app08.R.string.getting_track_info));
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
                return super.onCreateDialog(id);
        }
    }

    /**
     * Yields audio_event.
     */
    private String getFirebaseActivityTypeEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(org.velreria.app08.R.array.activity_000_classes);
    }

    /**
     * Inserts the banner again into the same container that onCreate used.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout llAdLayout = (LinearLayout) findViewById(org.velreria.app08.R.id.contentAdLayout);
        AdManager.insertBannerAd(this, llAdLayout, false);
    }

    /**
     * Only acts for expandable playlists. An EXPANDED status expands again; a SAVED status
     * reloads with the one-day age limit.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists act here. An EXPANDED status re-expands, a SAVED status
        // reloads with the one-day limit, and any other status leaves the playlist alone.
        if (mPlaylistIsExpandable) {
            PlaylistManagerStatus status = Audio44600_PlaylistManager.getStatus(this);
            if (status == PlaylistManagerStatus.EXPANDED) {
                expandRemotePlaylistItems();
            } else if (status == PlaylistManagerStatus.SAVED) {
                loadPlaylist(MAX_AGE_MILLISECS);
            }
        }
    }

    /**
     * Runs on return from the write-settings screen. If access was granted and a ringtone request
     * is pending, it continues to the storage permission step; otherwise it drops the pending
     * request.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {
            case SYSTEM_SETTINGS_WRITE_REQUEST:
                if (canModifySystemSettings()) {
                    if (mPermissionRequestType != -1 && mPermissionRequestPosition != -1) {
                        requestWriteExternalStoragePermission(
                                mPermissionRequestType, mPermissionRequestPosition);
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
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(org.velreria.app08.R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(org.velreria.app08.R.string.Audio44600_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return ACTIVITY_TYPE;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * From API 23 (M), writing system settings is a separate grant; earlier versions always allow
     * it.
     */
    private boolean canModifySystemSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Stores the pending pair and asks the user. OK opens the system's manage-write-settings
     * screen for this package, and its result returns in onActivityResult.
     */
    private void askToModifySystemSettings(int requestCode, int position) {
        mPermissionRequestType = requestCode;
        mPermissionRequestPosition = position;
        showMessageOKCancel(getString(org.velreria.app08.R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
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
                    public void onCancel(DialogInterface dialog) {
                        mPermissionRequestType = -1;
                        mPermissionRequestPosition = -1;
                    }
                }
        );
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument.
     */
    private void showMessageOKCancel(String message, DialogInterface.OnClickListener okListener, DialogInterface
            .OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(Audio44600.this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, okListener)
            .setNegativeButton(android.R.string.cancel, okListener)
            .setOnCancelListener(onCancelListener)
            .create()
            .show();

    }

    /**
     * Expands the refresh item's action view as the busy indicator. If the menu is not built yet,
     * it records the request for onCreateOptionsMenu.
     */
    private void startProgress() {
        if (mRefresh != null) {
            MenuItemCompat.expandActionView(mRefresh);
        }
        mStartProgressWhenActionReady = mRefresh == null;
    }

    /**
     * Collapses the indicator when the item exists, and always clears any deferred start.
     */
    private void stopProgress() {
        if (mRefresh != null) {
            MenuItemCompat.collapseActionView(mRefresh);
        }
        mStartProgressWhenActionReady = false;
    }
}
