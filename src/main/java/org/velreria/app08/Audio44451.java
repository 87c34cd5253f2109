/*
 * Shows a fixed audio playlist as a list with play, pause, previous, next, shuffle and repeat
 * controls, and drives playback through a bound AudioService. The playlist is built from
 * string-array resources in onCreate or, when those arrays hold expandable items, loaded and
 * expanded by Audio44451_PlaylistManager, which replies through local broadcasts. onStart binds
 * the service and registers receivers, and onStop undoes both. Between them, service broadcasts
 * and a one-second runnable keep the seek bar, counters and buttons current, but only while the
 * service holds a playlist with mPlaylist's ids. Shuffle and repeat choices go to preferences and
 * to both playlists.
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
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
 * Implements the callback interfaces of both list adapters, so one activity can serve whichever
 * adapter initializeList creates. Because the mode predicates below return fixed values,
 * initializeList builds an AudioAdapter here, and row taps and long presses arrive through
 * itemClicked and createContextMenu.
 */
public class Audio44451 extends AndromoActivity
    implements View.OnClickListener, AudioAdapter.CreateContextMenuListener, AudioAdapter.ItemClickListener, PodcastAdapter.CreateContextMenuListener, PodcastAdapter.ItemClickListener {
    private final static String TAG = "AudioActivity";
    private final static String ACTIVITY_TYPE = "Audio";

    private static final String PLAYLIST = "PLAYLIST";
    private final static int EPISODE_ACTIVITY_RESULT = 1;
    /**
     * Static, so every instance of this activity shares it. It is only read, in createContextMenu,
     * where it gates the download and download-and-play entries together with canDownload.
     */
    private static boolean mDownloadEnabled = true;

    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms. It is passed as the allowed age with the playlist
     * manager's LOAD action by onRestart, and by onCreate unless track info was showing, in which
     * case onCreate passes 0L.
     */
    static final long MAX_AGE_MILLISECS = 86400000L;  // one day
    /**
     * Cache map file names handed to AudioCacheService. The service is pointed at CACHE_FILENAME
     * and told to merge in and delete the older per-activity file. A LOADED broadcast naming
     * either file triggers a cache refresh and a list redraw.
     */
    private static final String CACHE_FILENAME = "audio_cache.dat";
    private static final String OLD_CACHE_FILENAME = "Audio44451_cache.dat";

    /**
     * Ids of the managed dialogs built in onCreateDialog and filled in onPrepareDialog. Showing
     * DIALOG_GETTING_TRACK_INFO is what starts the metadata fetch, because onPrepareDialog calls
     * getTrackInfo for it.
     */
    private static final int DIALOG_LOADING = 1;
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Context menu entries use these constants as the menu group id and the list position as the
     * item id. onContextItemSelected switches on the group and reads the row back from getItemId,
     * so two entries for different rows never collide.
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

    private static final String SHOWING_TRACK_INFO = "SHOWING_TRACK_INFO";

    /**
     * Position of this activity in the activity_000_classes array, resolved once in onCreate while
     * it is still -1. It selects this activity's title for share text when there is no track to
     * describe.
     */
    int mActivityIndex = -1;

    /**
     * Player type sent to AudioService with every playlist handoff and every play or bind intent
     * built here; the value is constant.
     */
    private static final int mPlayerType = 0;

    /**
     * Static, so a single instance serves all instances of the activity; isParentReachable
     * delegates to it.
     */
    private static AndromoActivity.ParentCheck mParentCheck = new AndromoActivity.ParentCheck();

    /**
     * Replaced in onStart by the value from PodcastPreferences.getDefaultPlayMode.
     */
    private PlayMode mDefaultPlayMode = PlayMode.STREAM;

    /**
     * Counter text shown when the service reports a position or duration of -1, or when no track
     * from this playlist is attached.
     */
    private static final String INITIAL_COUNTER_STRING = "0:00";
    /**
     * Request codes for the ringtone flow. The three storage codes double as the saved request
     * type in mPermissionRequestType and as the requestPermissions request code, so
     * onRequestPermissionsResult can tell which sound to set. SYSTEM_SETTINGS_WRITE_REQUEST is the
     * startActivityForResult code for the write-settings screen.
     */
    private final static int REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE = 1;
    private final static int REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION = 2;
    private final static int REQUEST_WRITE_EXTERNAL_STORAGE_ALARM = 3;
    private final static int SYSTEM_SETTINGS_WRITE_REQUEST = 50;

    /**
     * Pending ringtone request, kept across the asynchronous permission dialog and the settings
     * screen; -1 means none. The dialog listeners, onRequestPermissionsResult and the granted path
     * of requestWriteExternalStoragePermission reset it and mPermissionRequestPosition to -1.
     */
    private int mPermissionRequestType = -1;

    /**
     * List position of the track the pending ringtone request applies to; onActivityResult only
     * resumes the flow when both this and the type are not -1.
     */
    private int mPermissionRequestPosition = -1;

    /**
     * Views looked up lazily by setStatusText, setTimeCurrent and setTimeTotal. playTrack and
     * onStop null mTitle so the next status update looks the view up again.
     */
    private TextView mTitle;
    private TextView mTimeCurrent;
    private TextView mTimeTotal;

    /**
     * One reusable toast for shuffle and repeat messages, so rapid toggles replace the shown text
     * instead of queuing several toasts.
     */
    private Toast mToast = null;

    /**
     * Set when mConnection connects and cleared in onDestroy. Nearly every UI update checks it for
     * null first, since the bind completes asynchronously after onStart.
     */
    private AudioService mService;
    /**
     * Set when mAudioCacheConnection connects and cleared by unbindFromAudioCache; the download,
     * stream and cache-status helpers answer false while it is null.
     */
    private AudioCacheService mAudioCacheService;
    private AudioCache mAudioCache;

    /**
     * Tint for enabled media controls, replaced by setMediaControlColors from the toolbar theme or
     * an explicit color. mediaControlsColorDisabled tints the shuffle and repeat indicators when
     * their mode is off.
     */
    private int mediaControlsColor = 0xDFFFFFFF;
    private int mediaControlsColorDisabled = 0xDFFFFFFF;
    private int mediaControlsBackgroundColor;

    /**
     * Receiver fields are non-null exactly while registered with localBroadcastManager; the
     * register and unregister helpers test them, so repeated calls neither register twice nor
     * unregister an unknown receiver.
     */
    private AudioCacheServiceReceiver mAudioCacheServiceReceiver;
    private AudioServiceReceiver mAudioServiceReceiver;

    /**
     * The binding flags are set when bindService is called and the bound flags when the connection
     * reports in, so a second bind is not issued while one is pending.
     */
    private boolean mBindingToCache;
    private boolean mBinding = false;
    private boolean mBound = false;
    private boolean mBoundToCache;

    // Media control buttons
    private ImageButton mPlayButton;
    private ImageButton mPauseButton;
    private ImageButton mStopButton;

    /**
     * Preference file names. getPreferences picks the audio one because isInAudioMode returns
     * true; the PLAYLIST_MODE and REPEAT_MODE keys hold enum names read back with valueOf.
     */
    public static final String AUDIO_PREFS_NAME = "org.velreria.app08.AudioActivity";
    public static final String SOUNDBOARD_PREFS_NAME = "org.velreria.app08.SoundBoardActivity";

    public static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    public static final String REPEAT_MODE = "REPEAT_MODE";

    /**
     * Looked up again by attachSeekBar on each call and nulled in onStop. onEverySecond and the
     * POSITION_CHANGED handler test it to choose between seek-bar updates and counter-only
     * updates.
     */
    private SeekBar mSeekBar;

    /**
     * Created in onCreate. Every receiver in this class registers with this local manager, so only
     * broadcasts sent inside this process reach them.
     */
    private LocalBroadcastManager localBroadcastManager;

    // Playlist computed from file names arrays
    private Playlist mPlaylist;

    /**
     * True when the resource arrays contain expandable items. Then the playlist comes from the
     * playlist manager, is saved in onStop, and is reloaded or re-expanded in onRestart.
     */
    private boolean mPlaylistIsExpandable;
    /**
     * Kept so onStop can cancel a refresh that is still running in the background.
     */
    private RefreshAudioCacheTask mRefreshAudioCacheTask;
    /**
     * When true, onCreateOptionsMenu keeps the refresh item and stores it in mRefresh; otherwise
     * it removes the item and mRefresh stays null, so startProgress and stopProgress have nothing
     * to animate.
     */
    private boolean mNeedRefreshAction;
    private MenuItem mRefresh;
    /**
     * Records a startProgress call made before the options menu existed, so onCreateOptionsMenu
     * can start the progress view once mRefresh is found. It is saved and restored with the
     * instance state.
     */
    private boolean mStartProgressWhenActionReady;

    private SetRingtoneReceiver mSetRingtoneReceiver;
    private PlaylistManagerReceiver mPlaylistManagerReceiver;

    /**
     * mAutoPlayTrack comes from the launching intent's AutoPlayTrack extra, -1 meaning none. It is
     * consumed and reset to -1 the first time the service and playlist are both present, in
     * initializeList or in onServiceConnected.
     */
    private boolean mAutoplayFirstTrack;
    private int mAutoPlayTrack = -1;

    // Rotation of the display when the activity was created
    private int mOriginalRotation = -1;

    // Set while the activity is retained for a configuration change
    private boolean mOrientationChanging;

    /**
     * mLayoutManager also saves and restores the first fully visible row through the per-activity
     * preferences.
     */
    protected RecyclerView mRecyclerView;
    protected LinearLayoutManager mLayoutManager;

    /**
     * Feature switches for the row context menu and the action-bar share item;
     * onContextItemSelected checks the ringtone, notification, alarm and share flags again before
     * acting.
     */
    private boolean bContextRingtoneEnabled = false;
    private boolean bContextNotificationSoundEnabled = false;
    private boolean bContextAlarmSoundEnabled = false;
    private boolean bContextShareEnabled = true;
    private boolean bOptionsMenuShareEnabled = true;
    /**
     * Track-info dialog content. The metadata callbacks fill these, onSaveInstanceState saves them
     * and onCreate restores them, and onPrepareDialog hides each section whose text is null or
     * empty.
     */
    private String mTrackInfoTitle;
    private String mTrackInfoAlbum;
    private String mTrackInfoArtist;
    private String mTrackInfoShoutcast;
    private String mTrackInfoDescription;
    private String mTrackInfoYear;
    /**
     * Scroll offset of the description, captured in onSaveInstanceState while the dialog is shown
     * and reapplied after layout by onPrepareDialog; the metadata callbacks reset it to 0.
     */
    private int mTrackInfoScrollY;
    /**
     * Content view of the track-info dialog, inflated in onCreateDialog and searched for child
     * views in onPrepareDialog and onSaveInstanceState.
     */
    private View mTrackInfoView;

    /**
     * True while the track-info dialog should display content; its OK button and cancel clear it,
     * and onPrepareDialog leaves the views untouched while it is false.
     */
    private boolean mShowingTrackInfo;
    /**
     * Last text passed to setStatusText. Handlers compare it with the no_track string to decide
     * whether to replace or clear the status line, and it is saved with the instance state.
     */
    private String mStatusText;
    /**
     * Running metadata fetch, held so that cancelling the progress dialog or destroying the
     * activity can cancel it.
     */
    private CancellableTask mTrackInfoMetadataTask;
    /**
     * Item whose info is being fetched. onPrepareDialog reads it to start the fetch, and
     * onSaveInstanceState stores it as a Parcelable so a recreated activity re-shows the progress
     * dialog and fetches again.
     */
    private AudioItem mGettingTrackInfo;

    /**
     * URL the SevenTask listener reported as failing with ERROR_NO_SEVEN_HTML or ERROR_BAD_SPEC;
     * canTry7Html refuses that one URL. volatile makes a write from any thread visible to later
     * reads, and the value survives recreation through the saved state.
     */
    private volatile String mLastBad7Html;

    /**
     * Flipped by mBlinker on each tick to alternate the current-time counter between visible and
     * invisible.
     */
    private boolean blinkOn = false;

    /**
     * Created on the thread that constructs the activity, the main thread, so runnables posted
     * from metadata callbacks touch dialogs there.
     */
    private final Handler mHandler = new Handler();

    /**
     * Polls the service for the playback position and moves the seek bar and counter. A position
     * of -1 is still handed to the seek bar but shows 0:00 on the counter. With no seek bar, radio
     * mode updates only the counter.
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
                        mSeekBar.setProgress(currentPosition);
                        setTimeCurrent(INITIAL_COUNTER_STRING);
                    }
                    // Reposting only while the service reports playing means pause and stop end
                    // the loop by themselves, without any removeCallbacks call.
                    if (mService.isPlaying()) {
                        mSeekBar.postDelayed(onEverySecond, 1000);
                    }
                } else if (isInRadioMode()) {
                    int currentPosition = mService.getCurrentPosition();
                    if (currentPosition != -1)
                        setTimeCurrent(formatCounterString(currentPosition));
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
     * Builds the long-press menu for a row; a missing playlist or invalid position leaves it
     * empty. In the podcast branch the entries depend on the cache status and on whether the row
     * is the service's current track. Otherwise ringtone, notification, alarm and share entries
     * follow the feature flags, and ringtone also needs a phone.
     */
    @Override
    public void createContextMenu(ContextMenu menu,
                                     View view,
                                     ContextMenu.ContextMenuInfo menuInfo,
                                     int position) {
        if (mPlaylist == null || ! mPlaylist.isValidTrack(position)) { return; }

        AudioItem audioItem = mPlaylist.getItem(position);

        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.getTitle());
            // Track info is offered in audio mode, which isInAudioMode reports as true.
            if (isInAudioMode()) {
                menu.add(ID_CONTEXT_MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            }
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (isInPodcastMode()) {
            if (mAudioCacheService != null) {
                // A downloadable item is remote, not isShoutcast and not in the cache; its menu
                // offers download, cancel and stream according to the cache status, then transport
                // entries.
                if ((audioItem != null) && audioItem.isStreaming() && ! audioItem.isShoutcast() && ! mAudioCacheService.isCached(audioItem.getFile())) {
                    // This audioItem can be downloaded and is not in the cache

                    if (mDownloadEnabled && canDownload(audioItem.getFile())) {
                        // Download-and-play is left out while the cache reports the item as
                        // STREAMING, but plain download stays.
                        if (mAudioCacheService.getStatus(audioItem.getFile()) != CacheItem.Status.STREAMING)
                            menu.add(ID_CONTEXT_MENU_DOWNLOAD_AND_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
                        menu.add(ID_CONTEXT_MENU_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
                    }
                    if (isDownloading(audioItem.getFile())) {
                        menu.add(ID_CONTEXT_MENU_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
                    }
                    if (canStream(audioItem.getFile())) {
                        menu.add(ID_CONTEXT_MENU_STREAM, position, 0, R.string.audio_context_menu_stream);
                    }

                    // See if we are playing this track
                    boolean isThisPlaylist = (mService != null) && (mPlaylist.hasSameIds(mService.getPlaylist()));
                    // A row is the current track only when the service holds a playlist with the
                    // same ids and mPlaylist reports this position as its current track.
                    boolean isCurrentTrack = isThisPlaylist && mPlaylist.isCurrentTrack(position);

                    if (isCurrentTrack && mService.isPlaying()) {
                        menu.add(ID_CONTEXT_MENU_PAUSE, position, 0, R.string.audio_context_menu_pause);
                    }
                    if (isCurrentTrack && (mService.isPlaying() || mService.isPaused())) {
                        menu.add(ID_CONTEXT_MENU_STOP, position, 0, R.string.audio_context_menu_stop);
                        // Rewind appears only once the service has moved past position 0.
                        if ((mService != null) && (mService.getCurrentPosition() > 0)) {
                            menu.add(ID_CONTEXT_MENU_REWIND, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (mAudioCacheService.getSeek(audioItem.getFile()) > 0) {
                        // We are not playing this track, but it has a saved position
                        menu.add(ID_CONTEXT_MENU_REWIND, position, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    // This audioItem is not streaming, or it is shoutcast
                    // or it is in the cache

                    // See if we are playing this track
                    boolean isThisPlaylist = (mService != null) && (mPlaylist.hasSameIds(mService.getPlaylist()));
                    boolean isCurrentTrack = isThisPlaylist && mPlaylist.isCurrentTrack(position);

                    // Player state comes from the activity's playlist copy, which
                    // synchronizeWithService updates from the service.
                    AudioService.State playerState = mPlaylist.getPlayerState();

                    // Play is offered unless this exact row is playing, so a paused or preparing
                    // current track can be resumed.
                    if (!isCurrentTrack || (playerState != AudioService.State.Playing))
                        menu.add(ID_CONTEXT_MENU_PLAY, position, 0, R.string.audio_context_menu_play);

                    if (isCurrentTrack) {
                        if ((playerState == AudioService.State.Playing) || (playerState == AudioService.State.Preparing)) {
                            menu.add(ID_CONTEXT_MENU_PAUSE, position, 0, R.string.audio_context_menu_pause);
                        }

                        if (playerState != AudioService.State.Stopped) {
                            menu.add(ID_CONTEXT_MENU_STOP, position, 0, R.string.audio_context_menu_stop);
                        }

                        if ((mService != null) && (mService.getCurrentPosition() > 0)) {
                            menu.add(ID_CONTEXT_MENU_REWIND, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (mAudioCacheService.getSeek(audioItem.getFile()) > 0) {
                        // We are not playing this track, but it has a saved position
                        menu.add(ID_CONTEXT_MENU_REWIND, position, 0, R.string.audio_context_menu_rewind);
                    }

                    // Allow delete (uncache)

                    if ((audioItem != null) && mAudioCacheService.isCached(audioItem.getFile())) {
                        // Delete removes the downloaded copy and is offered only for items the
                        // cache reports as cached.
                        menu.add(ID_CONTEXT_MENU_DELETE, position, 0, R.string.audio_context_menu_delete);
                    }
                }
            }

            if (bContextShareEnabled) {
                menu.add(ID_CONTEXT_MENU_SHARE, position, 0, R.string.audio_context_menu_share);
            }

            return;
        } else {
            if (bContextRingtoneEnabled) {
                // isPhone also treats a missing TelephonyManager as a phone, so the entry appears
                // then too.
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

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    /**
     * Supplies the layout; every view looked up by id in this class, including the music_controls
     * stub and the recycler, comes from audio_main.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Pure white is treated as keeping the theme background, so only a non-white swatch color is
     * stored and painted onto the controls bar.
     */
    private void setMediaControlsBackgroundColor(int color) {
        if (color != Color.WHITE) {
            mediaControlsBackgroundColor = color;

            LinearLayout mediaControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (mediaControlsLayout != null) {
                mediaControlsLayout.setBackgroundColor(mediaControlsBackgroundColor);
            }
        }
    }

    private void setMediaControlColors(int color) {
        // Color can be:
        //  * Color.WHITE when defaulting to the theme color
        //  * a specific color when not defaulting to the a theme color, in which case we should use it for:
        //      * main text color
        //      * disabled color
        //
        // Otherwise, we define the main text color as theme's textColorPrimary

        if (color == Color.WHITE) {
            // If the toolbar theme attribute resolves to 0, mediaControlsColor keeps its previous
            // value, initially 0xDFFFFFFF.
            int themeResId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                Context context = ThemeUtils.getThemedContext(this, themeResId);
                mediaControlsColor = ThemeUtils.getTextColorPrimary(context);
            }
        } else {
            mediaControlsColor = color;
        }

        // The disabled tint starts equal to the enabled one and is replaced by the theme's derived
        // disabled color when the toolbar theme resolves.
        mediaControlsColorDisabled = mediaControlsColor;

        int themeResId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            Context context = ThemeUtils.getThemedContext(this, themeResId);
            mediaControlsColorDisabled = ThemeUtils.getDisabledColor(context, mediaControlsColor);
        }

        // Change media control colors

        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(mediaControlsColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(mediaControlsColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(mediaControlsColor);
        }

        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(mediaControlsColor);
        }

        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(mediaControlsColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(mediaControlsColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        // Shuffle and repeat get the disabled tint here; setShuffleIndicator and
        // setRepeatIndicator switch the active mode to the enabled tint when they run.
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(mediaControlsColorDisabled, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(mediaControlsColorDisabled, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(mediaControlsColor);
        }
    }

    /**
     * Receives the toolbar swatch colors: the background goes to the controls bar, the header text
     * color to the buttons and labels.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int headerText) {
        setMediaControlsBackgroundColor(backgroundColor);
        setMediaControlColors(headerText);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * MEDIA_MOUNTED_READ_ONLY still allows reading, so it counts as readable but not as writeable.
     */
    private static boolean isExternalStorageReadable() {
        String state = Environment.getExternalStorageState();
        return (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state));
    }

    private static boolean isExternalStorageWriteable() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Mode predicates with fixed results: audio and music report true, podcast, radio and sound
     * board report false. The rest of the class branches on them to choose adapters, menus,
     * preference files and repeat rules.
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
     * Counts the device as a phone unless the TelephonyManager reports PHONE_TYPE_NONE; a null
     * manager also counts as a phone.
     */
    private boolean isPhone() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Walks every running service for a class-name match; a null or empty name returns false
     * without querying ActivityManager.
     */
    private boolean isServiceRunning(String className) {
        if ((className != null) && ! "".equals(className)) {
            ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);

            for (ActivityManager.RunningServiceInfo serviceInfo : activityManager.getRunningServices(Integer.MAX_VALUE)) {
                if (className.equals(serviceInfo.service.getClassName())) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Before API 23 there is no user grant for writing system settings, so the answer is true;
     * from 23 on Settings.System.canWrite decides.
     */
    private boolean canModifySystemSettings() {
        boolean canModifySystemSettings = true;

        if (Build.VERSION.SDK_INT >= 23) {
            canModifySystemSettings = Settings.System.canWrite(this);
        }

        return canModifySystemSettings;
    }

    /**
     * Stores the pending ringtone request, then asks the user to open the write-settings screen
     * for this package. On OK the screen opens and onActivityResult resumes with the stored
     * request; the cancel button, back or any other outcome clears it.
     */
    private void askToModifySystemSettings(int ringtoneType, int position) {
        mPermissionRequestType = ringtoneType;
        mPermissionRequestPosition = position;

        showMessageOKCancel(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // BUTTON_NEGATIVE runs on into default, so both clear the pending request.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:org.velreria.app08"));
                                startActivityForResult(intent, SYSTEM_SETTINGS_WRITE_REQUEST);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                mPermissionRequestType = -1;
                                mPermissionRequestPosition = -1;
                            default:
                                mPermissionRequestType = -1;
                                mPermissionRequestPosition = -1;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Reset the request type
                        mPermissionRequestType = -1;
                        mPermissionRequestPosition = -1;
                    }
                });
    }

    /**
     * Second step of the ringtone flow. With storage permission already granted it sets the sound
     * at once and clears the request; otherwise it asks for the permission, first explaining in a
     * dialog when the platform says a rationale is due. Example: a notification request uses code
     * 2 and ends in setAsRingtone with TYPE_NOTIFICATION.
     */
    private void requestWriteExternalStoragePermission(int ringtoneType, int position) {
        // Save the request type
        mPermissionRequestType = ringtoneType;
        mPermissionRequestPosition = position;

        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // We do not have this permission. Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user; the permission is requested again when accepted

                showMessageOKCancel(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The click arrives after this method has returned, so the
                                        // request code is read from the field set above rather
                                        // than from the parameter.
                                        ActivityCompat.requestPermissions(Audio44451.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, mPermissionRequestType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        mPermissionRequestType = -1;
                                        mPermissionRequestPosition = -1;
                                    default:
                                        // Reset the request type
                                        mPermissionRequestType = -1;
                                        mPermissionRequestPosition = -1;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Reset the request type
                                mPermissionRequestType = -1;
                                mPermissionRequestPosition = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                // The request type is used as the request code.

                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        } else {
            // We already have this permission
            switch(mPermissionRequestType) {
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

            // Reset the request type
            mPermissionRequestType = -1;
            mPermissionRequestPosition = -1;
        }
    }

    /**
     * One click listener serves both buttons, so callers switch on the button id; back or a touch
     * outside goes to the cancel listener instead.
     */
    private void showMessageOKCancel(String message,
                                     DialogInterface.OnClickListener onClickListener,
                                     DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Maps a RingtoneManager type to its display string for error toasts; any other value throws
     * IllegalArgumentException, so callers pass only the three ringtone constants.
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
     * Checks, in order, writeable external storage, a playlist, a valid position, a
     * non-isShoutcast item and, for a plain ringtone, a phone; each failure shows a toast.
     * Otherwise SetRingtoneService gets the item, the playlist folder and the type as extras.
     */
    private void setAsRingtone(int position, int ringtoneType) {
        if (isExternalStorageWriteable()) {
            if (mPlaylist != null) {
                AudioItem audioItem = mPlaylist.isValidTrack(position) ? mPlaylist.getItem(position) : null;

                if (audioItem != null) {
                    if (audioItem.getTrackType().isShoutcast()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeAsString(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (! isPhone() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("org.velreria.app08.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("org.velreria.app08.SetRingtoneService.AUDIO_FOLDER", mPlaylist.getFolder());
                    intent.putExtra("org.velreria.app08.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeAsString(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Receives the ringtone service's RINGTONE_SET and ERROR broadcasts while the activity is
     * started.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        SetRingtoneReceiver() {}

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("org.velreria.app08.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("org.velreria.app08.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * Applies results from Audio44451_PlaylistManager. LOADED and EXPANDED adopt the manager's
     * static playlist, reapply this screen's modes, sync with the service and rebuild the list.
     * NOT_LOADED starts an expansion, and ERROR with ERROR_EXPANDING only stops the progress view.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("org.velreria.app08.Audio44451.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before mPlaylist is replaced: the service follows this screen if it has
                // no playlist or one with the old playlist's ids. Example: an idle service with a
                // null playlist gives true, so the new playlist is handed to it.
                boolean mustContinuePlaying = (mService != null) && ((mService.getPlaylist() == null) || mService.getPlaylist().hasSameIds(mPlaylist));
                // Modes are read first because their getters can fall back to mPlaylist, which is
                // replaced just below.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode playlistMode = getPlaylistMode();

                // The manager passes its result through a static field rather than the intent; a
                // null result leaves the current playlist and list untouched.
                Playlist playlist = Audio44451_PlaylistManager.getPlaylist();

                if (playlist != null) {
                    mPlaylist = playlist;
                    mPlaylist.setRepeatMode(repeatMode);
                    mPlaylist.setPlaylistMode(playlistMode);

                    // Change the player state if this is the playlist that is running
                    synchronizeWithService(mPlaylist);
                    // Adapter, indicators, then persist; savePlaylist also republishes mPlaylist
                    // through the manager's static field before the save action starts.
                    initializeList();
                    initializeIndicators();
                    savePlaylist();

                    // Check to see if we are playing from this playlist
                    if (mustContinuePlaying) {
                        // Update the attached playlist
                        mService.setPlaylist(mPlaylist);
                        mService.setPlayerType(mPlayerType);
                    }
                    if (isInMusicMode()) {
                        attachSeekBar();
                    }
                    if (isInRadioMode()) {
                        attachCurrentTime();
                    }
                    // A paused service on this playlist makes the counter blink, as the Paused
                    // broadcast does.
                    if ((mService != null) && isSamePlaylist() && (mService.getState() == AudioService.State.Paused)) {
                        startTimeBlink();
                    }

                    if (isInPodcastMode()) {
                        supportInvalidateOptionsMenu();
                    }
                }
            } else if ("org.velreria.app08.Audio44451.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Get the new one
                expandRemotePlaylistItems();
            } else if ("org.velreria.app08.Audio44451.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handoff as PLAYLIST_LOADED but without saving, seek-bar or blink steps; the
                // progress view stops even when the expansion produced no playlist.
                boolean mustContinuePlaying = (mService != null) && ((mService.getPlaylist() == null) || mService.getPlaylist().hasSameIds(mPlaylist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode playlistMode = getPlaylistMode();
                Playlist playlist = Audio44451_PlaylistManager.getPlaylist();

                if (playlist != null) {
                    mPlaylist = playlist;
                    mPlaylist.setRepeatMode(repeatMode);
                    mPlaylist.setPlaylistMode(playlistMode);

                    // Change the player state if this is the playlist that is running
                    synchronizeWithService(mPlaylist);
                    initializeList();
                    initializeIndicators();

                    // Check to see if we are playing from this playlist
                    if (mustContinuePlaying) {
                        // Update the attached playlist
                        mService.setPlaylist(mPlaylist);
                        mService.setPlayerType(mPlayerType);
                    }
                    if (isInPodcastMode()) {
                        supportInvalidateOptionsMenu();
                    }
                }
                stopProgress();
            } else if ("org.velreria.app08.Audio44451.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do
            } else if ("org.velreria.app08.Audio44451.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("org.velreria.app08.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // Enum.valueOf throws IllegalArgumentException for a status name outside
                    // PlaylistManagerStatus.
                    PlaylistManagerStatus playlistManagerStatus = PlaylistManagerStatus.valueOf(status);

                    switch (playlistManagerStatus) {
                        case ERROR_SAVING:
                            break;

                        case ERROR_LOADING:
                            // Nothing to do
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
     * Both paths yield this class; the reflective lookup runs only in podcast mode and falls back
     * to the class literal if the name does not resolve.
     */
    private Class<?> getPlayActivityClass() {
        if (isInPodcastMode()) {
            try {
                return Class.forName("org.velreria.app08.Audio44451");
            } catch (ClassNotFoundException e) {
                e.printStackTrace();

                return Audio44451.class;
            }
        }

        return Audio44451.class;
    }

    /**
     * Class name stored in the playlist; outside podcast mode it is the runtime class name of this
     * activity.
     */
    private String getActivityClassNameForPlaylist() {
        if (isInPodcastMode()) {
            return "org.velreria.app08.Audio44451";
        }

        return getClass().getName();
    }

    /**
     * Audio mode, which reports true, yields AUTOMATIC; MANUAL belongs to the other modes.
     */
    private Playlist.PlaybackMode getPlaybackMode() {
        if (isInAudioMode()) {
            return Playlist.PlaybackMode.AUTOMATIC;
        }

        return Playlist.PlaybackMode.MANUAL;
    }

    /**
     * Builds the explicit PLAY intent for AudioService with the track index, player type, playlist
     * id when a playlist is given, the manager prefix and a non-empty title. It also embeds a
     * PendingIntent for the manager's load action on Audio44451_playlist.json, so a restarted
     * service can rebuild the playlist without this activity.
     */
    static Intent getLoadAndPlayServiceIntent(Context context, Playlist playlist, int playerType, int trackIndex, String title) {
        Intent intent = new Intent("org.velreria.app08.audio.action.PLAY",
                null, // data,
                context,
                AudioService.class);

        // Add the index of the track within the playlist
        intent.putExtra("org.velreria.app08.extra.TRACK_INDEX", trackIndex);

        // Add the Player Type to use
        intent.putExtra("org.velreria.app08.extra.PLAYER_TYPE", playerType);

        // Add the Playlist Id
        if (playlist != null) {
            intent.putExtra("org.velreria.app08.extra.PLAYLIST_ID", playlist.getPlaylistId());
        }

        // Add the Playlist Manager Prefix identifying an instance of Audio44451_PlaylistManager
        // that can load this activity's playlist
        intent.putExtra("org.velreria.app08.extra.PLAYLIST_MANAGER_PREFIX", Audio44451_PlaylistManager.getPlaylistManagerPrefix());

        // Save the title in case the playlist can't be loaded
        if ((title != null) && ! title.isEmpty()) {
            intent.putExtra("org.velreria.app08.extra.TITLE", title);
        }

        // Add a playlist load PendingIntent in case the service has to be restarted
        // and needs a way to reload the playlist
        Intent playlistLoadIntent = Audio44451_PlaylistManager.getLoadIntent(context, "Audio44451_playlist.json", 0L);
        if (playlistLoadIntent != null) {
            // A fresh request code from RequestCode.getNext with flags 0 gives each call its own
            // PendingIntent instead of matching an earlier one.
            PendingIntent loadIntent = PendingIntent.getService(context, RequestCode.getNext(), playlistLoadIntent, 0);
            intent.putExtra("org.velreria.app08.extra.PLAYLIST_LOAD_INTENT", loadIntent);
        }

        return intent;
    }

    /**
     * Wraps the play intent as a service PendingIntent with the caller's request code and flags;
     * download-and-play hands it to the cache service as the autoplay intent.
     */
    static PendingIntent getPendingLoadAndPlayIntent(Context context, Playlist playlist, int playerType, int trackIndex, String title, int requestCode, int flags) {
        Intent intent = getLoadAndPlayServiceIntent(context, playlist, playerType, trackIndex, title);

        if (intent != null) {
            return PendingIntent.getService(context, requestCode, intent, flags);
        }

        return null;
    }

    /**
     * Marks the position current in mPlaylist, reads the item through the adapter, then hands the
     * playlist to the service and starts it with the PLAY action and track index. In podcast mode
     * a saved seek of 0 or more is added. Without a bound service nothing starts, though the
     * current track has already moved.
     */
    private void playTrack(int position) {
        // Tell the service to play the selected track
        AudioItem audioItem = null;

        if (mPlaylist != null) {
            mPlaylist.setCurrentTrack(position);
        }

        if (isInPodcastMode()) {
            PodcastAdapter podcastAdapter = (PodcastAdapter) mRecyclerView.getAdapter();

            if (podcastAdapter != null) {
                audioItem = (AudioItem) podcastAdapter.getItem(position);
            }
        } else {
            AudioAdapter audioAdapter = (AudioAdapter) mRecyclerView.getAdapter();

            if (audioAdapter != null) {
                audioItem = (AudioItem) audioAdapter.getItem(position);
            }
        }

        if ((audioItem != null) && (mService != null)) {
            mService.setPlaylist(mPlaylist);
            mService.setPlayerType(mPlayerType);
            mService.setUseAudioCache(isInPodcastMode());
            Intent serviceIntent = new Intent(mService.getPlayAction(), null, this, mService.getClass());
            serviceIntent.putExtra("org.velreria.app08.extra.TRACK_INDEX", position);

            if (isInPodcastMode() && (mAudioCacheService != null)) {
                int seek = mAudioCacheService.getSeek(audioItem.getFile());
                if (seek >= 0) {
                    // Resume from the saved position rather than from the start
                    serviceIntent.putExtra("org.velreria.app08.extra.SEEK_TO", seek);
                }
            }
            startService(serviceIntent);

            // Nulled so the next setStatusText looks the title view up again.
            mTitle = null;

            if (!mBound) {
                mBinding = true;
                bindService(serviceIntent, mConnection, Context.BIND_AUTO_CREATE);
            } else {
                attachSeekBar();
            }
        }
    }

    /**
     * Download is allowed unless the item is queued, downloading, downloaded or playing; with no
     * cache service bound the answer is false.
     */
    private boolean canDownload(String uriString) {
        if (mAudioCacheService == null) { return false; }

        CacheItem.Status status = mAudioCacheService.getStatus(uriString);

        return ((status != CacheItem.Status.QUEUED) &&
                (status != CacheItem.Status.DOWNLOADING) &&
                (status != CacheItem.Status.DOWNLOADED) &&
                (status != CacheItem.Status.PLAYING));
    }

    private boolean isDownloading(String uriString) {
        if (mAudioCacheService == null) { return false; }

        CacheItem.Status status = mAudioCacheService.getStatus(uriString);

        return (status == CacheItem.Status.DOWNLOADING);
    }

    private boolean isDownloadingOrQueued(String uriString) {
        if (mAudioCacheService == null) { return false; }

        CacheItem.Status status = mAudioCacheService.getStatus(uriString);

        return ((status == CacheItem.Status.QUEUED) || (status == CacheItem.Status.DOWNLOADING));
    }

    /**
     * Stream is refused while the item is streaming, downloading, downloaded or playing; a queued
     * item can still be streamed.
     */
    private boolean canStream(String uriString) {
        if (mAudioCacheService == null) { return false; }

        CacheItem.Status status = mAudioCacheService.getStatus(uriString);

        return ((status != CacheItem.Status.STREAMING) &&
                (status != CacheItem.Status.DOWNLOADING) &&
                (status != CacheItem.Status.DOWNLOADED) &&
                (status != CacheItem.Status.PLAYING));
    }

    /**
     * Refuses null and the one URL last recorded as bad; any other URL may be tried, and a newly
     * failing URL replaces the remembered one.
     */
    private boolean canTry7Html(String uriString) {
        return ((uriString != null) && ! uriString.equals(mLastBad7Html));
    }

    /**
     * Mirrors AudioService broadcasts into the UI, ignoring every one unless the service holds a
     * playlist with mPlaylist's ids. STATE_CHANGED switches buttons, blinking and counters and
     * redraws the list; POSITION_CHANGED moves the seek bar and counter; text and error broadcasts
     * update the status line.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (! isSamePlaylist()) return;

            if ("org.velreria.app08.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("org.velreria.app08.extra.STATE");
                intent.getIntExtra("org.velreria.app08.extra.PLAYER_TYPE", 0);

                // A missing STATE extra makes valueOf throw NullPointerException and an unknown
                // name IllegalArgumentException, so the service has to send a valid State name.
                switch (AudioService.State.valueOf(state)) {
                    case Playing:
                        if (isInMusicMode()) {
                            attachSeekBar();
                        } else if (isInRadioMode()) {
                            attachCurrentTime();
                        }
                        updatePlayPauseMediaButtons(true);
                        stopTimeBlink();
                        break;
                    // Paused keeps the shown position and blinks the counter until a Playing,
                    // Preparing or Stopped broadcast stops the blink.
                    case Paused:
                        updatePlayPauseMediaButtons(false);
                        startTimeBlink();
                        break;
                    // Preparing shows the pause button at once and resets the bar and counter to
                    // zero before the new track reports its position.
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
                    case Stopped:
                        stopSeekBar();
                        updatePlayPauseMediaButtons(false);
                        stopTimeBlink();
                        // On stop the status line is cleared, unless it already shows the no-track
                        // text, which stays.
                        if ((mStatusText != null) && ! mStatusText.equals(getString(R.string.no_track)))
                            setStatusText("");
                        break;
                    default:
                        break;
                }
                // All rows are redrawn so per-row playing indicators match the new state.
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
                    String text = intent.getStringExtra("org.velreria.app08.extra.NOW_PLAYING_TEXT");

                    // Empty or null text becomes the no-track message; real text arriving while
                    // the service is stopped clears the line instead, unless it already shows
                    // no-track.
                    if ((text == null) || (text.length() == 0)) {
                        text = getString(R.string.no_track);
                    } else if ((mService != null) &&
                            (mService.getState() == AudioService.State.Stopped) &&
                            (mStatusText != null) &&
                            ! mStatusText.equals(getString(R.string.no_track))) {
                        // The player is stopped, so clear the status text
                        text = "";
                    }

                    setStatusText(text);
                }
            } else if ("org.velreria.app08.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("org.velreria.app08.broadcast.ERROR".equals(action)) {
                String text = intent.getStringExtra("org.velreria.app08.extra.ERROR_MESSAGE");

                if (text != null)
                    setStatusText(text);
            }
        }
    }

    /**
     * Starts and binds the cache service once, with mBindingToCache blocking a second bind while
     * the first is pending; starting first keeps the service alive after unbind. If already bound
     * it repeats the map-file setup that onServiceConnected performs.
     */
    private void bindToAudioCache() {
        if (! mBoundToCache && ! mBindingToCache) {

            mBindingToCache = true;

            // Start/Bind to a service intent that indicates the current activity will be using the service
            Intent serviceIntent = new Intent("org.velreria.app08.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);

            startService(serviceIntent);
            bindService(serviceIntent, mAudioCacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (mBoundToCache && (mAudioCacheService != null)) {
            mAudioCacheService.setCurrentMapFile(CACHE_FILENAME);
            mAudioCacheService.mergeAndDeleteAudioCacheMapFile(OLD_CACHE_FILENAME);
        }
    }

    /**
     * Reacts to AudioCacheService broadcasts, returning at once outside podcast mode. Status
     * changes redraw the list, DELETED toasts when the file belongs to this playlist, and LOADED
     * for either cache map name reconciles cached flags and redraws.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (! isInPodcastMode()) { return; }

            String action = intent.getAction();

            if ("org.velreria.app08.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = mRecyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("org.velreria.app08.AudioCache.broadcast.DOWNLOADED".equals(action)) {
                String uriString = intent.getStringExtra("org.velreria.app08.extra.FROM_URI");

                if ((uriString != null) && (uriString.length() > 0)) {
                    if (mPlaylist != null) {
                        mPlaylist.findByFile(uriString);
                    }
                }
            } else if ("org.velreria.app08.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String uriString = intent.getStringExtra("org.velreria.app08.extra.FROM_URI");

                if ((uriString != null) && (uriString.length() > 0)) {
                    if (mPlaylist != null) {
                        mPlaylist.findByFile(uriString);
                    }
                }
            } else if ("org.velreria.app08.AudioCache.broadcast.DELETED".equals(action)) {
                String uriString = intent.getStringExtra("org.velreria.app08.extra.FROM_URI");

                if ((uriString != null) && (uriString.length() > 0)) {
                    if (mPlaylist != null) {
                        int position = mPlaylist.findByFile(uriString);

                        // findByFile returns -1 when the deleted file is not in this playlist, and
                        // then no toast is shown.
                        if (position != -1) {
                            Toast.makeText(Audio44451.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            } else if ("org.velreria.app08.AudioCache.broadcast.LOADED".equals(action)) {
                String shortFileName = intent.getStringExtra("org.velreria.app08.extra.FILENAME");

                if ((shortFileName != null) &&
                        (shortFileName.equals(CACHE_FILENAME) || shortFileName.equals(OLD_CACHE_FILENAME))) {
                    refreshAudioCache();

                    RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            } else if ("org.velreria.app08.AudioCache.broadcast.CANCELLED".equals(action)) {
            } else if ("org.velreria.app08.AudioCache.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("org.velreria.app08.extra.ERROR_MESSAGE");
                if ((error != null) && (error.length() > 0)) {
                    Toast.makeText(Audio44451.this, error, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Acts only after the connection has reported in; it then unbinds and clears both flags and
     * the service reference.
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
     * Registers a fresh receiver for every cache action that AudioCacheServiceReceiver handles; a
     * non-null field means already registered, so repeat calls do nothing.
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
     * Same pattern for AudioService broadcasts; onStart registers it and onStop removes it, so the
     * UI listens only while the activity is started.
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
            IntentFilter filter = new IntentFilter("org.velreria.app08.Audio44451.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter.addAction("org.velreria.app08.Audio44451.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("org.velreria.app08.Audio44451.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("org.velreria.app08.Audio44451.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("org.velreria.app08.Audio44451.PlaylistManager.broadcast.ERROR");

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
     * Background pass reconciling each playlist item's cache entry with storage and playback. A
     * cached entry whose file is gone is unmarked; a DOWNLOADED entry is marked cached if the file
     * exists, else reset to NONE. Queued streaming items start downloading, stale PLAYING or
     * STREAMING marks become STOPPED, and the service's current item gets its live status.
     */
    class RefreshAudioCacheTask extends AsyncTask<Void, Void, Boolean> {
        private final static String TAG = "RefreshAudioCacheTask";

        public RefreshAudioCacheTask() {}

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean changed = false;

            // Without both a playlist and a cache service nothing is reconciled and the result is
            // false.
            if ((mPlaylist != null) && (mAudioCacheService != null)) {
                boolean readable = FileUtils.isExternalStorageReadable();
                boolean writeable = FileUtils.isExternalStorageWriteable();

                if (mService != null) {
                    boolean sameTrack = mPlaylist.hasSameIds(mService.getPlaylist());
                    // When the service plays another playlist, sameTrack is false, so the per-item
                    // playback updates below are skipped.
                    AudioItem currentItem = sameTrack ? mService.getCurrentItem() : AudioItem.emptyItem();

                    int n = mPlaylist.size();

                    // isCancelled is tested for each item so the cancel issued by onStop ends the
                    // loop early.
                    for (int i = 0; (i < n) && ! isCancelled(); i++) {
                        AudioItem audioItem = mPlaylist.getItem(i);
                        if (audioItem == null) { continue; }

                        String key = audioItem.getFile();
                        boolean isCurrentItem = audioItem.hasSameFileAs(currentItem);

                        if (mAudioCacheService.containsKey(key)) {
                            CacheItem cacheItem = mAudioCacheService.get(key);

                            if (cacheItem.isCached()) {
                                // This item is cached (not necessarily physically), but is it physically downloaded

                                if (readable && cacheFileExists(cacheItem.getCacheFile())) {
                                    // the file exists physically.  We can leave it alone
                                } else {
                                    // the file doesn't exist physically so make sure it
                                    // says it isn't downloaded
                                    mAudioCacheService.setIsCached(key, false);
                                    changed = true;
                                }
                            } else {
                                // This item says it isn't cached (not necessarily physically), but is it really physically downloaded

                                if (cacheItem.getStatus() == CacheItem.Status.DOWNLOADED) {
                                    if (readable && cacheFileExists(cacheItem.getCacheFile())) {
                                        // The file is downloaded, mark it as cached
                                        mAudioCacheService.setIsCached(key, true);
                                    } else {
                                        // The file is not downloaded anymore, but the status still says DOWNLOADED
                                        // Set it to NONE
                                        mAudioCacheService.setStatus(key, CacheItem.Status.NONE);
                                    }
                                    changed = true;
                                }
                            }

                            CacheItem.Status status = cacheItem.getStatus();

                            // Check if it is time to download this queued track
                            if (writeable && (status == CacheItem.Status.QUEUED)) {
                                // Start downloading this track if it is streaming (non-local and non-shoutcast)

                                if (audioItem.isStreaming() && ! audioItem.getTrackType().isShoutcast()) {
                                    mAudioCacheService.downloadAndAddToCache(audioItem.getFile(), false, false);
                                }
                            } else if (((status == CacheItem.Status.PLAYING) || (status == CacheItem.Status.STREAMING)) && (! sameTrack || ! isCurrentItem)) {
                                // This status is out-of-date

                                mAudioCacheService.setStatus(key, CacheItem.Status.STOPPED);
                                changed = true;
                            }
                        }

                        // Update playback status if this track is the current track
                        if (sameTrack && isCurrentItem) {
                            // A remote data source is marked STREAMING, anything else PLAYING; a
                            // paused service marks the item PAUSED.
                            if (mService.isPlaying()) {
                                if (mService.isRemoteDataSource()) {
                                    mAudioCacheService.setStatus(key, CacheItem.Status.STREAMING);
                                } else {
                                    mAudioCacheService.setStatus(key, CacheItem.Status.PLAYING);
                                }
                                changed = true;
                            } else if (mService.isPaused()) {
                                mAudioCacheService.setStatus(key, CacheItem.Status.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // There is no service, so there is no chance of playback of any track

                    int n = mPlaylist.size();

                    // Without a service only the cached flags are reconciled; no playback status
                    // is changed.
                    for (int i = 0; (i < n) && ! isCancelled(); i++) {
                        AudioItem audioItem = mPlaylist.getItem(i);

                        if (audioItem == null) { continue; }

                        String key = audioItem.getFile();

                        // Update cached status
                        if (mAudioCacheService.containsKey(key)) {
                            CacheItem cacheItem = mAudioCacheService.get(key);

                            if (cacheItem.isCached()) {
                                // This item is cached (not necessarily physically), but is it physically downloaded

                                if (readable && cacheFileExists(cacheItem.getCacheFile())) {
                                    // the file exists physically.  We can leave it alone
                                } else {
                                    // the file doesn't exist physically so make sure it
                                    // says it isn't downloaded
                                    mAudioCacheService.setIsCached(key, false);
                                    changed = true;
                                }
                            } else {
                                // This item says it isn't cached (not necessarily physically), but is it really physically downloaded

                                if (cacheItem.getStatus() == CacheItem.Status.DOWNLOADED) {
                                    if (readable && cacheFileExists(cacheItem.getCacheFile())) {
                                        // The file is downloaded, mark it as cached
                                        mAudioCacheService.setIsCached(key, true);
                                    } else {
                                        // The file is not downloaded anymore, but the status still says DOWNLOADED
                                        // Set it to NONE
                                        mAudioCacheService.setStatus(key, CacheItem.Status.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else  if (mPlaylist != null) {
            }

            // The boxed flag reaches onPostExecute, which AsyncTask runs on the main thread.
            return new Boolean(changed);
        }

        @Override
        protected void onPostExecute(Boolean changed) {
            // Skips the redraw after cancellation or when no entry changed, avoiding a needless
            // full rebind of the list.
            if (!isCancelled() && changed && (mRecyclerView != null)) {
                RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Each call starts a new task; the field keeps only the latest, which is the one onStop
     * cancels.
     */
    private void refreshAudioCache() {
        mRefreshAudioCacheTask = new RefreshAudioCacheTask();

        if (mRefreshAudioCacheTask != null)
            mRefreshAudioCacheTask.execute();
    }

    /**
     * The cache service turns the short cache name into a full path; no service, or a null or
     * empty name, counts as missing.
     */
    private boolean cacheFileExists(String cacheFile) {
        return (mAudioCacheService != null) && (cacheFile != null) && (cacheFile.length() > 0) && new File(mAudioCacheService.getCacheFilePath(cacheFile)).exists();
    }

    /**
     * Inflates the media-controls stub in audio mode and wires every control button found to
     * onClick. Buttons absent from the layout are skipped, so the layout decides which controls
     * exist.
     */
    private void initializeActivity() {
        if (isInAudioMode()) {
            ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
            if (stub != null) {
                stub.setLayoutResource(R.layout.music_controls);
                // NO_ID leaves the inflated root with the id its own layout gives it.
                stub.setInflatedId(View.NO_ID);

                View inflated = stub.inflate();

                if (inflated == null) {
                    stub.setVisibility(View.GONE);
                }
            }
        }

        // Set the buttons themselves
        if (mPlayButton == null) {
            mPlayButton = (ImageButton)findViewById(R.id.play);
        }

        if (mPlayButton != null) {
            mPlayButton.setOnClickListener(this);
        }

        if (mPauseButton == null) {
            mPauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (mPauseButton != null) {
            mPauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }

        ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }
    }

    /**
     * Creates the adapter on the first call or gives the existing one the new playlist, restores
     * the scroll position, then handles autoplay. A pending track plays only if the service is
     * stopped, or paused on another playlist, and is cleared either way.
     */
    private void initializeList() {
        if (mRecyclerView == null)
            return;

        if (mRecyclerView.getAdapter() == null) {
            if (isInPodcastMode()) {
                mRecyclerView.setAdapter(new PodcastAdapter(this, this, this, mPlaylist, mAudioCacheService, R.layout.audio_list_row_audio44451));
            } else {
                mRecyclerView.setAdapter(new AudioAdapter(this, this, this, mPlaylist, R.layout.audio_list_row_audio44451));
            }
        } else {
            if (isInPodcastMode()) {
                PodcastAdapter podcastAdapter = (PodcastAdapter) mRecyclerView.getAdapter();

                if (podcastAdapter != null) {
                    podcastAdapter.setPlaylist(mPlaylist);
                    if (mAudioCacheService != null)
                        podcastAdapter.setAudioCache(mAudioCacheService);
                }
            } else {
                AudioAdapter audioAdapter = (AudioAdapter) mRecyclerView.getAdapter();

                if (audioAdapter != null) {
                    audioAdapter.setPlaylist(mPlaylist);
                }
            }
        }

        // Set the current list position and selection
        setListPositionFromPrefs();

        // Special code to autoplay a track after expansion
        if ((mPlaylist != null) && (mService != null)) {
            // Example: launched with AutoPlayTrack 3 while the service is paused on this same
            // playlist, track 3 is not started, the paused track is kept, and mAutoPlayTrack
            // returns to -1.
            if (mAutoPlayTrack >= 0) {
                boolean samePlaylist = mPlaylist.hasSameIds(mService.getPlaylist());

                if (mService.isStopped() || ((mService.isPaused() && ! samePlaylist))) {
                    playTrack(mAutoPlayTrack);
                }
                mAutoPlayTrack = -1;
            } else if (mAutoplayFirstTrack) {
                boolean samePlaylist = mPlaylist.hasSameIds(mService.getPlaylist());

                if (mService.isStopped() || ((mService.isPaused() && ! samePlaylist))) {
                    playTrack(0);
                }
            }
            mAutoplayFirstTrack = false;
        }
    }

    /**
     * Both modes come from the preference-backed getters, so the indicators show the saved choice
     * even before a playlist exists.
     */
    private void initializeIndicators() {
        setShuffleIndicator(getPlaylistMode());
        setRepeatIndicator(getRepeatMode());
    }

    @Override
    protected boolean isParentReachable() {
        return mParentCheck.isParentReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio44451_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return ACTIVITY_TYPE;
    }

    /**
     * Lower-cased type plus "_event", which gives "audio_event" for this activity.
     */
    private String getFirebaseActivityTypeEventName() {
        return ACTIVITY_TYPE.toLowerCase() + "_event";
    }

    /**
     * Binds without starting, sending the START action and player type; mConnection finishes the
     * setup in onServiceConnected. A service that playTrack started keeps running after onStop
     * unbinds.
     */
    private void bindToAudioService() {
        if (!mBound && !mBinding) {
            mBinding = true;

            // Bind to a service intent that indicates the current activity will be using the service
            Intent serviceIntent = new Intent("org.velreria.app08.audio.action.START", null, this, AudioService.class);

            serviceIntent.putExtra("org.velreria.app08.extra.PLAYER_TYPE", mPlayerType);

            bindService(serviceIntent, mConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Unbinds whether the bind has completed or is still pending, then clears both flags.
     */
    private void unbindFromAudioService() {
        if (mBound || mBinding) {
            unbindService(mConnection);
            mBound = false;
            mBinding = false;
        }
    }

    /**
     * The gate used across the class: true only when the service and playlist exist and the
     * service's playlist has the same ids.
     */
    private boolean isSamePlaylist() {
        return (mService != null) && (mPlaylist != null) && mPlaylist.hasSameIds(mService.getPlaylist());
    }

    // Converts milliseconds to a counter string
    static private String formatCounterString(int milliseconds) {
        return MathUtils.formatCounterStringFromMillisecs(milliseconds);
    }

    /**
     * Builds "Title (artist, album, date)" and leaves out missing parts; the date is reformatted
     * only in podcast mode, and podcast or isShoutcast items get the file URL appended. A
     * titleless item falls back to its file. Example: title Song, artist A, no album, date 2001
     * gives "Song (A, 2001)".
     */
    private String getShareTextForItem(AudioItem item) {
        String text = "";

        if (item != null) {
            String title = item.getTitle();

            if ((title != null) && (title.length() > 0)) {
                String artist = item.getArtist();
                String album = item.getAlbum();
                String date = item.getDate();

                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasDate = (date != null) && (date.length() > 0);

                if (hasArtist || hasAlbum || hasDate) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;

                        if (hasAlbum) {
                            title += ", " + album;
                        }

                        if (hasDate) {
                            if (isInPodcastMode()) {
                                Date dt = DateHelper.parseDate(date);
                                title += ", " + DateUtils.formatDateTime(this, dt.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            } else {
                                title += ", " + date;
                            }
                        }
                    } else if (hasAlbum) {
                        title += album;

                        if (hasDate) {
                            if (isInPodcastMode()) {
                                Date dt = DateHelper.parseDate(date);
                                title += ", " + DateUtils.formatDateTime(this, dt.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            } else {
                                title += ", " + date;
                            }
                        }
                    } else if (hasDate) {
                        if (isInPodcastMode()) {
                            Date dt = DateHelper.parseDate(date);
                            title += DateUtils.formatDateTime(this, dt.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        } else {
                            title += date;
                        }
                    }
                    title += ")";
                }

                if (isInPodcastMode() || item.isShoutcast()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.getFile();
                }

                text = title;
            } else {
                String file = item.getFile();
                if (file != null && file.length() > 0) {
                    text = item.getFile();
                }
            }
        }

        // Applied even for a null item or empty text, so the returned text is the listening_to
        // format filled with whatever was gathered.
        text = getString(R.string.listening_to, text);

        return text;
    }

    /**
     * Share text for the action-bar button: the service's now-playing text while it is alive,
     * skipping no-track, plus the file for podcast or isShoutcast items. Otherwise the playlist's
     * current item is used, and failing both, this activity's title.
     */
    private Intent createShareIntent() {
        String text = "";
        if ((mService != null) && mService.isAlive()) {
            String nowPlaying = mService.getNowPlayingText();
            if ((nowPlaying != null) && (nowPlaying.length() > 0) && ! nowPlaying.equals(getString(R.string.no_track))) {
                text = getString(R.string.listening_to, nowPlaying);
            }
            AudioItem item = mService.getCurrentItem();
            if ((item != null) && (isInPodcastMode() || item.isShoutcast())) {
                if (text.length() > 0) {
                    text += " ";
                }
                text += item.getFile();
            }
        } else if ((mPlaylist != null) && (mPlaylist.getCurrentTrack()) != -1) {
            text = getShareTextForItem(mPlaylist.getCurrentItem());
        }
        if (text.length() == 0) {
            text = getString(R.string.listening_to, ActionBarUtils.getActivityTitleFromIndex(this, mActivityIndex, R.array.activity_000_titles));
        }
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, text);

        return shareIntent;
    }

    /**
     * Share text for one row; it returns null after a toast when the playlist or item is missing,
     * and the caller checks for that.
     */
    private Intent createShareIntent(int position) {
        if (mPlaylist != null) {
            AudioItem audioItem = mPlaylist.getItem(position);

            if (audioItem != null) {
                String text = getShareTextForItem(audioItem);

                if (text.length() == 0) {
                    text = getString(R.string.listening_to, ActionBarUtils.getActivityTitleFromIndex(this, mActivityIndex, R.array.activity_000_titles));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);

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
     * Row tap; negative positions are ignored. Podcast mode opens this activity again at that
     * track after an interstitial, passing the playlist through the manager's static field.
     * Otherwise the track plays and Play analytics events are recorded.
     */
    @Override
    public void itemClicked(int position) {
        if (position < 0) return;

        if (isInPodcastMode()) {
            // Launch the individual item list
            Intent intent = new Intent(this, Audio44451.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("TRACK_INDEX", position);

            Audio44451_PlaylistManager.setPlaylist(mPlaylist);

            Runnable activityLauncher = new ActivityLauncher(this, intent);

            AdManager.showInterstitialAndRun(this, activityLauncher);
        } else {
            playTrack(position);
            AndromoFirebaseAnalytics.recordEvent(getFirebaseActivityTypeEventName(), "activity_name", getActivityTitleForAnalytics(), "action", "Play");
            AnalyticsUtils.trackUserEvent(ACTIVITY_TYPE, "Play", "Audio44451", null);
        }
    }

    /**
     * Reads the row from the item id and the action from the group id, as createContextMenu set
     * them; an item id of -1 goes to the superclass. Ringtone entries start the two-step flow,
     * write-settings approval first if it is missing, then the storage permission.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        boolean result = true;
        int selection = (int) item.getItemId();

        if (selection == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();

        switch (groupId) {
            case ID_CONTEXT_MENU_RINGTONE:
                if (bContextRingtoneEnabled) {
                    // Without write-settings access the user is sent to the settings screen first;
                    // onActivityResult then continues with the storage permission step.
                    if (canModifySystemSettings()) {
                        requestWriteExternalStoragePermission(REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE, selection);
                    } else {
                        askToModifySystemSettings(REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE, selection);
                    }
                }
                break;
            case ID_CONTEXT_MENU_NOTIFICATION_SOUND:
                if (bContextNotificationSoundEnabled) {
                    if (canModifySystemSettings()) {
                        requestWriteExternalStoragePermission(REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION, selection);
                    } else {
                        askToModifySystemSettings(REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION, selection);
                    }
                }
                break;
            case ID_CONTEXT_MENU_ALARM_SOUND:
                if (bContextAlarmSoundEnabled) {
                    if (canModifySystemSettings()) {
                        requestWriteExternalStoragePermission(REQUEST_WRITE_EXTERNAL_STORAGE_ALARM, selection);
                    } else {
                        askToModifySystemSettings(REQUEST_WRITE_EXTERNAL_STORAGE_ALARM, selection);
                    }
                }
                break;
            case ID_CONTEXT_MENU_DOWNLOAD_AND_PLAY:
                if (mPlaylist != null) {
                    AudioItem audioItem = mPlaylist.getItem(selection);

                    // Only remote items for which isShoutcast is false can be downloaded into the
                    // cache.
                    if ((audioItem != null) && audioItem.isStreaming() && ! audioItem.getTrackType().isShoutcast()) {
                        // Prepare a PendingIntent that we will use to tell the AudioService to change its Playlist and start playing
                        int requestCode = RequestCode.getNext();
                        PendingIntent intent = getPendingLoadAndPlayIntent(this, mPlaylist, mPlayerType, selection, audioItem.getTitle(), requestCode, 0);

                        if (intent != null) {
                            // Goes through the bound cache service when there is one, else starts
                            // it with a DOWNLOAD intent that carries the same autoplay
                            // PendingIntent.
                            if (mAudioCacheService != null) {
                                mAudioCacheService.downloadAndAddToCache(audioItem.getFile(), false, true, intent);
                            } else {
                                Intent serviceIntent = new Intent("org.velreria.app08.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("org.velreria.app08.extra.FROM_URI", audioItem.getFile());
                                serviceIntent.putExtra("org.velreria.app08.extra.AUTOPLAY", true);
                                serviceIntent.putExtra("org.velreria.app08.extra.AUTOPLAY_INTENT", intent);
                                startService(serviceIntent);
                            }

                            // Log this to the analytics service
                            AndromoFirebaseAnalytics.recordEvent(getFirebaseActivityTypeEventName(), "activity_name", getActivityTitleForAnalytics(), "action", "Play");
                            AnalyticsUtils.trackUserEvent(ACTIVITY_TYPE, "Play", "Audio44451", null);
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case ID_CONTEXT_MENU_DOWNLOAD:
                if (mPlaylist != null) {
                    AudioItem audioItem = mPlaylist.getItem(selection);

                    if ((audioItem != null) && audioItem.isStreaming() && ! audioItem.getTrackType().isShoutcast()) {
                        if (mAudioCacheService != null) {
                            mAudioCacheService.downloadAndAddToCache(audioItem.getFile(), false, false);
                        } else {
                            Intent serviceIntent = new Intent("org.velreria.app08.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("org.velreria.app08.extra.FROM_URI", audioItem.getFile());
                            serviceIntent.putExtra("org.velreria.app08.extra.AUTOPLAY", false);
                            startService(serviceIntent);
                        }
                    }
                }
                break;
            case ID_CONTEXT_MENU_CANCEL_DOWNLOAD:
                if (mPlaylist != null && (mAudioCacheService != null)) {
                    AudioItem audioItem = mPlaylist.getItem(selection);

                    if (audioItem != null) {
                        mAudioCacheService.cancelDownload(audioItem.getFile());
                    }
                }
                break;
            // Stream shares the play path through playTrack.
            case ID_CONTEXT_MENU_STREAM:  // fall through
            case ID_CONTEXT_MENU_PLAY:
                playTrack(selection);
                AndromoFirebaseAnalytics.recordEvent(getFirebaseActivityTypeEventName(), "activity_name", getActivityTitleForAnalytics(), "action", "Play");
                AnalyticsUtils.trackUserEvent(ACTIVITY_TYPE, "Play", "Audio44451", null);
                break;
            case ID_CONTEXT_MENU_PAUSE:
                // Tell the service to pause
                if ((mService != null) && (mPlaylist != null)) {
                    boolean isThisPlaylist = mPlaylist.hasSameIds(mService.getPlaylist());
                    boolean isCurrentTrack = isThisPlaylist && mPlaylist.isCurrentTrack(selection);

                    // Pause and stop act only on the row the service is playing from this
                    // playlist; on any other row the entry does nothing.
                    if (isCurrentTrack) {
                        mService.setPlayerType(mPlayerType);
                        mService.setUseAudioCache(isInPodcastMode());

                        Intent pauseIntent = new Intent(mService.getPauseAction(), null, this, mService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;
            case ID_CONTEXT_MENU_STOP:
                // Tell the service to stop
                if ((mService != null) && (mPlaylist != null)) {
                    boolean isThisPlaylist = mPlaylist.hasSameIds(mService.getPlaylist());
                    boolean isCurrentTrack = isThisPlaylist && mPlaylist.isCurrentTrack(selection);

                    if (isCurrentTrack) {
                        mService.setPlayerType(mPlayerType);
                        mService.setUseAudioCache(isInPodcastMode());

                        Intent stopIntent =  new Intent(mService.getStopAction(), null, this, mService.getClass());
                        startService(stopIntent);
                    }
                }
                break;
            case ID_CONTEXT_MENU_REWIND:
                // If the current track, tell the service to rewind; otherwise reset the saved position
                if ((mService != null) && (mPlaylist != null)) {
                    boolean rewound = false;

                    boolean isThisPlaylist = mPlaylist.hasSameIds(mService.getPlaylist());
                    boolean isCurrentTrack = isThisPlaylist && mPlaylist.isCurrentTrack(selection);

                    // The current track is rewound in the service and its saved cache position
                    // zeroed; any other row only has its saved position zeroed, which needs the
                    // cache service.
                    if (isCurrentTrack) {
                        mService.setPlayerType(mPlayerType);
                        mService.setUseAudioCache(isInPodcastMode());

                        mService.seekTo(0);
                        if (mAudioCacheService != null) {
                            mAudioCacheService.setSeek(mPlaylist.getFile(selection), 0);
                        }
                        rewound = true;
                    } else if (mAudioCacheService != null) {
                        mAudioCacheService.setSeek(mPlaylist.getFile(selection), 0);
                        rewound = true;
                    }

                    if (rewound) {
                        RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            case ID_CONTEXT_MENU_DELETE:
                if (mPlaylist != null) {
                    AudioItem audioItem = mPlaylist.getItem(selection);

                    if (audioItem != null) {
                        if (mAudioCacheService != null) {
                            mAudioCacheService.deleteAndRemoveFromCache(audioItem.getFile());
                        } else {
                            Intent serviceIntent = new Intent("org.velreria.app08.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("org.velreria.app08.extra.FROM_URI", audioItem.getFile());
                            startService(serviceIntent);
                        }
                    }
                }
                break;
            case ID_CONTEXT_MENU_SHARE:
                if (bContextShareEnabled) {
                    Intent shareIntent = createShareIntent(selection);
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            case ID_CONTEXT_MENU_TRACK_INFO:
                if (mPlaylist != null) {
                    AudioItem audioItem = mPlaylist.getItem(selection);

                    if (audioItem != null) {
                        boolean isShoutcast = audioItem.getTrackType().isShoutcast();

                        // Showing the progress dialog starts the fetch, because onPrepareDialog
                        // calls getTrackInfo with mGettingTrackInfo.
                        mGettingTrackInfo = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            default:
                // If we did not handle it, let's let super handle it
                result = super.onContextItemSelected(item);
                break;
        }

        return result;
    }

    /**
     * Checks the submenu entries that match the current shuffle and repeat modes each time the
     * menu opens. In sound-board mode ALL_TRACKS shows as off; in podcast mode go-to-current is
     * visible only while the service plays this playlist and it has a current track.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (isInMusicMode()) {
            MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
            if (shuffleItem != null) {
                SubMenu shuffleSubmenu = shuffleItem.getSubMenu();

                if (shuffleSubmenu != null) {
                    Playlist.PlaylistMode shuffleMode = getPlaylistMode();
                    MenuItem item;

                    item = shuffleSubmenu.findItem((shuffleMode == Playlist.PlaylistMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                    if (item != null) {
                        item.setChecked(true);
                    }
                }
            }

            MenuItem modeItem = menu.findItem(R.id.repeat_mode);
            if (modeItem != null) {
                SubMenu subMenu = modeItem.getSubMenu();

                if (subMenu != null) {
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    MenuItem item;

                    switch (repeatMode) {
                        case ONE_TRACK:
                            item = subMenu.findItem(R.id.repeat_mode_single);
                            break;

                        case ALL_TRACKS:
                            item = subMenu.findItem(R.id.repeat_mode_all);
                            break;

                        case OFF:
                        default:
                            item = subMenu.findItem(R.id.repeat_mode_off);
                            break;
                    }

                    if (item != null) {
                        item.setChecked(true);
                    }
                }
            }
        } else if (isInRadioMode()) {

        } else if (isInPodcastMode()) {
            MenuItem modeItem = menu.findItem(R.id.goto_current_track);

            if (modeItem != null) {
                boolean visible = false;

                if ((mPlaylist != null) && (mService != null)) {
                    boolean isThisPlaylist = mPlaylist.hasSameIds(mService.getPlaylist());
                    int currentThisPlaylist = mPlaylist.getCurrentTrack();

                    if (isThisPlaylist && (currentThisPlaylist != -1)) {
                        visible = true;
                    }
                }

                modeItem.setVisible(visible);
            }
        } else if (isInSoundBoardMode()) {
            MenuItem modeItem = menu.findItem(R.id.repeat_mode);

            if (modeItem != null) {
                SubMenu subMenu = modeItem.getSubMenu();

                if (subMenu != null) {
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    MenuItem item;

                    switch (repeatMode) {
                        case ONE_TRACK:
                            item = subMenu.findItem(R.id.repeat_mode_single);
                            break;
                        case OFF: // SoundBoard apps don't allow all track repeat
                        default:
                            item = subMenu.findItem(R.id.repeat_mode_off);
                            break;
                    }

                    if (item != null) {
                        item.setChecked(true);
                    }
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Inflates the menu for the mode, audio_list_options_menu here, then pins share to the action
     * bar or removes it and keeps or removes refresh according to mNeedRefreshAction. A
     * startProgress requested before the menu existed runs now that mRefresh is known.
     */
    @SuppressWarnings("deprecation")
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // First let's fill in the menu items specific to this activity
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(isInMusicMode() ? R.menu.audio_list_options_menu :
                                            isInRadioMode() ? R.menu.radio_list_options_menu :
                                            isInPodcastMode() ? R.menu.podcast_list_options_menu :
                                                                R.menu.soundboard_list_options_menu,
                menu);

        // Show the share option in the action bar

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

        // Add Refresh as an ActionBar item if we have to
        if (mNeedRefreshAction) {
            mRefresh = menu.findItem(R.id.refresh);

            if (mStartProgressWhenActionReady)
                startProgress();
        } else {
            mRefresh = null;
            menu.removeItem(R.id.refresh);
        }

        // Now let's fill in the items common to all activities

        boolean includeMoreApps = isInPodcastMode() || PreferenceUtils.areGlobalPrefsEnabled();

        return super.onCreateOptionsMenu(inflater, menu, includeMoreApps);
    }

    /**
     * After the base class runs, inserts the banner into contentAdLayout.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.insertBannerAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), false);
    }

    /**
     * Handles this activity's items first; anything not marked handled, including the shuffle
     * items, which leave result false, is offered to the superclass.
     */
    @SuppressWarnings("deprecation")
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // First give the app-specific menu items a chance to handle it
        boolean result = false;

        int id = item.getItemId();

        switch (id) {
            case R.id.share:
                Intent shareIntent = createShareIntent();
                if (shareIntent != null) {
                    startActivity(shareIntent);
                    result = true;
                }
                break;
            case R.id.refresh:
                // The scroll position is saved before expanding so initializeList can restore it
                // when PLAYLIST_EXPANDED arrives.
                saveListPositionToPrefs();
                expandRemotePlaylistItems();
                AndromoFirebaseAnalytics.recordEvent(getFirebaseActivityTypeEventName(), "activity_name", getActivityTitleForAnalytics(), "action", "Refresh");
                AnalyticsUtils.trackUserEvent(ACTIVITY_TYPE, "Refresh", "Audio44451", null);
                AnalyticsUtils.trackAndromoEvent(ACTIVITY_TYPE, "Refresh", null, null);
                result = true;
                break;
            case R.id.preferences:
                if (isInPodcastMode()) {
                    Intent preferencesIntent = new Intent(this, PodcastPreferences.class);
                    startActivity(preferencesIntent);
                    result = true;
                }
                break;
            case R.id.stop:
                if (mService != null) {
                    Intent stopIntent =  new Intent(mService.getStopAction(), null, this, mService.getClass());
                    startService(stopIntent);
                }
                result = true;
                break;
            case R.id.goto_current_track:
                if ((mPlaylist != null) && (mService != null) && isInPodcastMode()) {
                    boolean isThisPlaylist = mPlaylist.hasSameIds(mService.getPlaylist());
                    int currentThisPlaylist = mPlaylist.getCurrentTrack();

                    if (isThisPlaylist && (currentThisPlaylist != -1)) {
                        Intent intent = new Intent(this, Audio44451.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", currentThisPlaylist);

                        Audio44451_PlaylistManager.setPlaylist(mPlaylist);

                        startActivity(intent);

                        result = true;
                    }
                }

                // Go-to-current counts as handled in every case; when the checks fail it shows
                // no_current_track instead of navigating.
                if (!result) {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    result = true;
                }
                break;
            // Repeat changes need a playlist; the shuffle cases below do not, and setPlaylistMode
            // still saves the choice without one.
            case R.id.repeat_mode_off:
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
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, null);
                break;
        }

        // If the app-specific menu item was not handled
        // let's see if one of the common menu items can
        if (!result) {
            if (super.onOptionsItemSelected(item))
                result = true;
        }

        return result;
    }

    /**
     * Starts the metadata fetch and ends by swapping the progress dialog for the info dialog.
     * isShoutcast items use SevenTask unless their URL is the remembered bad one, which shows
     * empty data at once. Asset items read metadata from the packaged file; others fetch by URL. A
     * null item removes the progress dialog and toasts.
     */
    private void getTrackInfo(final AudioItem audioItem) {
        if (audioItem != null) {
            boolean isShoutcast = audioItem.getTrackType().isShoutcast();

            if (isShoutcast) {
                // A URL that failed before is not fetched again; empty SevenData shows only the
                // title and description.
                if (canTry7Html(audioItem.getFile())) {
                    mGettingTrackInfo = audioItem;

                    SevenTask.Listener sevenTaskListener = new SevenTask.Listener() {
                        @Override
                        public void onCompleted(SevenData sevenData) {
                            showShoutcastTrackInfo(audioItem, sevenData);
                        }

                        @Override
                        public void onError(String url, int code) {
                            // Only these two codes mark the URL as bad; other errors leave it open
                            // to a later try.
                            if (code == SevenTask.ERROR_NO_SEVEN_HTML || code == SevenTask.ERROR_BAD_SPEC) {
                                // Remember the bad 7.html so it is not tried again
                                mLastBad7Html = url;
                            }
                        }
                    };

                    SevenTask task = new SevenTask(sevenTaskListener);
                    mTrackInfoMetadataTask = task;
                    task.execute(new String[]{audioItem.getFile()});
                } else {
                    SevenData sevenData = SevenData.emptyItem();
                    showShoutcastTrackInfo(audioItem, sevenData);
                }
            } else {
                mGettingTrackInfo = audioItem;

                MediaMetadataTaskCompletedListener mediaMetadataTaskCompletedListener = new MediaMetadataTaskCompletedListener() {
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
                    AssetMediaMetadataTask task = new AssetMediaMetadataTask(mediaMetadataTaskCompletedListener);
                    mTrackInfoMetadataTask = task;

                    try{
                        String file = audioItem.getFile();
                        String folder = mPlaylist.getFolder();
                        // Example: folder f and file a.mp3 open asset f/a.mp3; a null or empty
                        // folder leaves the name unchanged.
                        if (folder != null && ! "".equals(folder)) {
                            file = folder + "/" + file;
                        }

                        AssetFileDescriptor afd = getAssets().openFd(file);
                        task.execute(new AssetFileDescriptor[]{afd});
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
                                AnalyticsUtils.trackAndromoEvent(ACTIVITY_TYPE, "Show Track Info", "Error (AssetFileDescriptor)", null);
                                }
                            });
                        }
                    }
                } else {
                    MediaMetadataTask task = new MediaMetadataTask(mediaMetadataTaskCompletedListener);

                    mTrackInfoMetadataTask = task;

                    task.execute(new String[]{audioItem.getFile()});
                }
            }
        } else {
            if (mHandler != null) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                        Toast.makeText(Audio44451.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                    }
                });
            }
            AnalyticsUtils.trackAndromoEvent(ACTIVITY_TYPE, "Show Track Info", "Error (AudioItem null)", null);
        }
    }

    /**
     * Clears the pending-fetch fields at once and posts the dialog swap to mHandler, so it runs on
     * the main thread.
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
                    // The analytics label calls canTry7Html at display time, so a URL just marked
                    // bad is reported as Invalid.
                    AnalyticsUtils.trackAndromoEvent(ACTIVITY_TYPE, "Show Track Info", canTry7Html(audioItem.getFile()) ? "Valid 7.html" : "Invalid 7.html", null);
                }
            });
        }
    }

    /**
     * Creates the two managed dialogs. The info dialog's OK and cancel clear mShowingTrackInfo so
     * a recreated activity does not reopen it. Cancelling the progress dialog cancels a running
     * fetch and removes the dialog, so the next showDialog builds a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        final int dialogId = id;
        Dialog dialog;

        switch(dialogId) {
            case DIALOG_TRACK_INFO:
                // Create a LayoutInflater
                LayoutInflater inflater = LayoutInflater.from(this);

                // Inflate the layout
                mTrackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                // The inflated view is kept in a field because onPrepareDialog and
                // onSaveInstanceState look up its children later.
                AlertDialog.Builder builder = new AlertDialog.Builder(this)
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
                        });

                dialog = builder.create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);

                progressDialog.setMessage(getString(R.string.getting_track_info));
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

                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Runs before each showing. For the info dialog it fills the title and shows the artist,
     * album, year, stream and description sections only when their text is non-empty, hiding
     * heading, divider and text together. For the progress dialog it calls getTrackInfo, so a
     * restored activity that re-shows it fetches again.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            // With the flag off or no view, the dialog keeps the content it had before.
            if (! mShowingTrackInfo || mTrackInfoView == null)
                return;

            TextView musicTitle = (TextView) mTrackInfoView.findViewById(R.id.title_text);
            if (musicTitle != null) {
                // A null or empty title becomes track_has_no_title.
                musicTitle.setText((mTrackInfoTitle != null) && (mTrackInfoTitle.length() > 0) ? mTrackInfoTitle : getString(R.string.track_has_no_title));
            }

            View artistHeader = mTrackInfoView.findViewById(R.id.artist_heading);
            View artistLine = mTrackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView) mTrackInfoView.findViewById(R.id.artist_text);

            if ((mTrackInfoArtist != null) && (mTrackInfoArtist.length() > 0)) {
                if (artistHeader != null)
                    artistHeader.setVisibility(View.VISIBLE);
                if (artistLine != null)
                    artistLine.setVisibility(View.VISIBLE);
                if (artistText != null) {
                    artistText.setText(mTrackInfoArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeader != null)
                    artistHeader.setVisibility(View.GONE);
                if (artistLine != null)
                    artistLine.setVisibility(View.GONE);
                if (artistText != null)
                    artistText.setVisibility(View.GONE);
            }

            View albumHeader = mTrackInfoView.findViewById(R.id.album_heading);
            View albumLine = mTrackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView) mTrackInfoView.findViewById(R.id.album_text);

            if ((mTrackInfoAlbum != null) && (mTrackInfoAlbum.length() > 0)) {
                if (albumHeader != null)
                    albumHeader.setVisibility(View.VISIBLE);
                if (albumLine != null)
                    albumLine.setVisibility(View.VISIBLE);
                if (albumText != null) {
                    albumText.setText(mTrackInfoAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeader != null)
                    albumHeader.setVisibility(View.GONE);
                if (albumLine != null)
                    albumLine.setVisibility(View.GONE);
                if (albumText != null)
                    albumText.setVisibility(View.GONE);
            }

            View yearHeader = mTrackInfoView.findViewById(R.id.year_heading);
            View yearLine = mTrackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView) mTrackInfoView.findViewById(R.id.year_text);

            if ((mTrackInfoYear != null) && (mTrackInfoYear.length() > 0)) {
                if (yearHeader != null)
                    yearHeader.setVisibility(View.VISIBLE);
                if (yearLine != null)
                    yearLine.setVisibility(View.VISIBLE);
                if (yearText != null) {
                    yearText.setText(mTrackInfoYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeader != null)
                    yearHeader.setVisibility(View.GONE);
                if (yearLine != null)
                    yearLine.setVisibility(View.GONE);
                if (yearText != null)
                    yearText.setVisibility(View.GONE);
            }

            View shoutcastHeader = mTrackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = mTrackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView) mTrackInfoView.findViewById(R.id.shoutcast_text);

            if ((mTrackInfoShoutcast != null) && (mTrackInfoShoutcast.length() > 0)) {
                if (shoutcastHeader != null)
                    shoutcastHeader.setVisibility(View.VISIBLE);
                if (shoutcastLine != null)
                    shoutcastLine.setVisibility(View.VISIBLE);
                if (shoutcastText != null) {
                    shoutcastText.setText(mTrackInfoShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeader != null)
                    shoutcastHeader.setVisibility(View.GONE);
                if (shoutcastLine != null)
                    shoutcastLine.setVisibility(View.GONE);
                if (shoutcastText != null)
                    shoutcastText.setVisibility(View.GONE);
            }

            View descriptionHeader = mTrackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = mTrackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView) mTrackInfoView.findViewById(R.id.description_text);

            if ((mTrackInfoDescription != null) && (mTrackInfoDescription.length() > 0)) {
                if (descriptionHeader != null)
                    descriptionHeader.setVisibility(View.VISIBLE);
                if (descriptionLine != null)
                    descriptionLine.setVisibility(View.VISIBLE);
                if (descriptionText != null) {
                    descriptionText.setText(mTrackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);

                    final ScrollView scrollview = (ScrollView) mTrackInfoView.findViewById(R.id.scrollview);

                    if (scrollview != null) {
                        // The scroll is posted so it runs after layout has measured the new
                        // description text; an earlier scrollTo would be clamped to the old
                        // height.
                        scrollview.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollview.scrollTo(0, mTrackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (descriptionHeader != null)
                    descriptionHeader.setVisibility(View.GONE);
                if (descriptionLine != null)
                    descriptionLine.setVisibility(View.GONE);
                if (descriptionText != null)
                    descriptionText.setVisibility(View.GONE);
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            getTrackInfo(mGettingTrackInfo);
        }
    }

    /**
     * The text is remembered even when the title view is absent, so later comparisons and
     * onSaveInstanceState still see it.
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

    private void setTimeCurrent(String text) {
        if (mTimeCurrent == null) {
            mTimeCurrent = (TextView) findViewById(R.id.time_current);
        }

        if (mTimeCurrent != null) {
            mTimeCurrent.setText(text);
        }
    }

    private void setTimeTotal(String text) {
        if (mTimeTotal == null) {
            mTimeTotal = (TextView)findViewById(R.id.time_total);
        }

        if (mTimeTotal != null) {
            mTimeTotal.setText(text);
        }
    }

    /**
     * Rebinds the seek bar. When the service plays this playlist the bar is enabled with the
     * duration as max, counters and status are filled, the one-second poll starts while playing
     * and user drags seek. Otherwise the bar is disabled, counters, buttons, status and blink
     * reset, and the list redrawn.
     */
    private void attachSeekBar() {
        mSeekBar = (SeekBar)findViewById(R.id.seekbar);

        if (mSeekBar != null) {
            // Check to see if we are playing from this playlist
            if ((mService != null) && isSamePlaylist()) {
                mSeekBar.setEnabled(true);

                // When the service is not alive the bar stays enabled at 0 and the counters keep
                // their earlier text.
                if (mService.isAlive()) {
                    int duration = mService.getDuration();

                    mSeekBar.setMax(duration);

                    // Set the status text if it is empty
                    if ((mTitle == null) || (mStatusText == null) || (mStatusText.equals(getString(R.string.no_track)))) {
                        // A null mTitle, as after playTrack or onStop, also counts as an empty
                        // status line.
                        String text = mService.getNowPlayingText();

                        setStatusText(text);
                    }

                    int thisSeekPosition = mService.getCurrentPosition();

                    String counterString;
                    if (thisSeekPosition != -1) {
                        mSeekBar.setProgress(thisSeekPosition);
                        counterString = formatCounterString(thisSeekPosition);
                    } else {
                        mSeekBar.setProgress(0);
                        counterString = INITIAL_COUNTER_STRING;
                    }
                    setTimeCurrent(counterString);

                    // Duration is read again for the total counter; -1 shows 0:00.
                    duration = mService.getDuration();

                    // Set the text box with the current track duration
                    counterString = (duration != -1) ? formatCounterString(duration) : INITIAL_COUNTER_STRING;
                    setTimeTotal(counterString);

                    // If we are playing a track
                    if (mService.isPlaying()) {
                        mSeekBar.postDelayed(onEverySecond, 1000);
                    }
                } else {
                    mSeekBar.setProgress(0);
                }

                mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Programmatic setProgress calls from the poll also reach here with
                        // fromUser false and are ignored. A drag while another playlist plays
                        // updates only the counter.
                        if (fromUser && (mService != null)) {
                            if (isSamePlaylist()) {
                                mService.seekTo(progress);
                            }

                            // Set the text box with the current position
                            String counterString = formatCounterString(progress);
                            setTimeCurrent(counterString);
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

                RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Resets only the position display, bar to 0 and counter to 0:00; max and total time stay as
     * they were.
     */
    private void stopSeekBar() {
        if (mSeekBar == null) {
            mSeekBar = (SeekBar)findViewById(R.id.seekbar);
        }

        if (mSeekBar != null)
            mSeekBar.setProgress(0);
        setTimeCurrent(INITIAL_COUNTER_STRING);
    }
    /**
     * Radio-mode counterpart of attachSeekBar: it fills only the current-time counter and starts
     * the poll on mTimeCurrent while playing.
     */
    private void attachCurrentTime() {
        if ((isInRadioMode()) && (mService != null) && isSamePlaylist()) {
            if (mService.isAlive()) {
                // Set the status text if it is empty
                if (mTitle == null) {
                    String text = mService.getNowPlayingText();
                    setStatusText(text);
                }

                int currentPosition = mService.getCurrentPosition();

                String counterString;
                if (currentPosition != -1) {
                    counterString = formatCounterString(currentPosition);
                } else {
                    counterString = INITIAL_COUNTER_STRING;
                }
                setTimeCurrent(counterString);

                // If we are playing a track
                if (mService.isPlaying() && (mTimeCurrent != null)) {
                    mTimeCurrent.postDelayed(onEverySecond, 1000);
                }
            } else {
                setTimeCurrent(INITIAL_COUNTER_STRING);
            }

            updatePlayPauseMediaButtons(mService.isPlaying());
        }
    }

    /**
     * On connect it stores the service, refreshes the seek bar and blink, then reconciles
     * playlists: an empty service receives mPlaylist, while a service holding a playlist with the
     * same playlist id becomes the source and replaces mPlaylist and the adapter's copy. Pending
     * autoplay runs next, and the indicators are refreshed last.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        private static final String TAG = "AudioServiceConnection";

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // We've bound to LocalService, cast the IBinder and get LocalService instance
            LocalBinder binder = (LocalBinder)service;
            mService = (AudioService)binder.getService();
            mBound = true;

            attachSeekBar();
            // Set the status text
            if (isInRadioMode()) {
                attachCurrentTime();
            }

            // If there is something playing and it is paused, start blinking the time indicator
            if ((mService != null) && isSamePlaylist() && (mService.getState() == AudioService.State.Paused))
                startTimeBlink();

            // Transfer the Playlist from the service to the activity or vice versa
            if ((mPlaylist != null) && (mService != null)) {
                Playlist servicePlaylist = mService.getPlaylist();

                // Example: on first launch the service playlist is null, so the activity's
                // playlist is handed over and nothing plays unless autoplay is pending.
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    // The AudioService has not played before

                    // Transfer the playlist from the activity to the service
                    mService.setPlaylist(mPlaylist);
                    mService.setPlayerType(mPlayerType);
                    mService.setUseAudioCache(isInPodcastMode());
                } else {
                    // A service playlist with another playlist id is left alone and this screen
                    // keeps its own playlist.
                    if (mPlaylist.hasSamePlaylistId(servicePlaylist)) {
                        mPlaylist = servicePlaylist;
                        mService.setPlayerType(mPlayerType);
                        mService.setUseAudioCache(isInPodcastMode());

                        if (isInPodcastMode()) {
                            PodcastAdapter podcastAdapter = (PodcastAdapter) mRecyclerView.getAdapter();
                            if (podcastAdapter != null) {
                                podcastAdapter.setPlaylist(mPlaylist);
                            }
                        } else {
                            AudioAdapter audioAdapter = (AudioAdapter) mRecyclerView.getAdapter();
                            if (audioAdapter != null) {
                                audioAdapter.setPlaylist(mPlaylist);
                            }
                        }
                    }
                }

                if (isInPodcastMode()) {
                    refreshAudioCache();
                }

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

            // Make sure that the state of the indicators reflects this playlist and the repeatMode
            initializeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            mBound = false;
        }
    };

    /**
     * On connect it points the cache at CACHE_FILENAME and folds in the old per-activity file. In
     * podcast mode it also lets the audio service use the cache when it plays this playlist, gives
     * the adapter the cache and reconciles cached flags.
     */
    private ServiceConnection mAudioCacheConnection = new ServiceConnection() {
        private static final String TAG = "AudioCacheConnection";

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // We've bound to LocalService, cast the IBinder and get LocalService instance
            LocalBinder binder = (LocalBinder)service;
            mAudioCacheService = (AudioCacheService)binder.getService();
            mBoundToCache = true;

            mAudioCacheService.setCurrentMapFile(CACHE_FILENAME);
            mAudioCacheService.mergeAndDeleteAudioCacheMapFile(OLD_CACHE_FILENAME);

            if (isInPodcastMode()) {
                // Now that we have the AudioCacheService tell the audio service it can use it
                if ((mService != null) && (mPlaylist != null)) {
                    Playlist servicePlaylist = mService.getPlaylist();

                    if (mPlaylist.hasSameIds(servicePlaylist)) {
                        mService.setUseAudioCache(true);
                    }
                }

                // We want to be sure the playlist has the cached status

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

            if (isInPodcastMode()) {
                PodcastAdapter podcastAdapter = (PodcastAdapter) mRecyclerView.getAdapter();

                if (podcastAdapter != null) {
                    podcastAdapter.setAudioCache(null);
                }
            }
        }
    };

    /**
     * File chosen by mode; isInAudioMode is true, so shuffle and repeat use AUDIO_PREFS_NAME.
     */
    private SharedPreferences getPreferences() {
        return getSharedPreferences(isInAudioMode() ? AUDIO_PREFS_NAME : SOUNDBOARD_PREFS_NAME, Context.MODE_PRIVATE);
    }

    private void saveListPositionToPrefs() {
        if (mLayoutManager != null) {
            // -1 means no row is fully visible, as with an empty list, and is stored as 0.
            int listIndex = mLayoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }

            // getPreferences(int) is the platform's per-activity preference file, separate from
            // the no-argument getPreferences above, so the list position and player state live
            // apart from the shuffle and repeat keys.
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    if (mPlaylist != null) {
                        editor.putString("playerState", mPlaylist.getPlayerState().name());
                        editor.putInt("currentTrack", mPlaylist.getCurrentTrack());
                    }

                    // commit writes synchronously, so the values are stored before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Reads the same per-activity file and scrolls there; a missing key scrolls to row 0.
     */
    private void setListPositionFromPrefs() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);

            if (mLayoutManager != null) {
                mLayoutManager.scrollToPosition(listIndex);
            }
        }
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

    /**
     * In music mode the saved preference wins; it defaults to SEQUENTIAL, so the fallbacks to
     * mPlaylist, the service and SEQUENTIAL run only when the preferences object is null. Other
     * modes use SEQUENTIAL.
     */
    private Playlist.PlaylistMode getPlaylistMode() {
        Playlist.PlaylistMode playlistMode = null;

        if (isInMusicMode()) {
            playlistMode = getPlaylistModeFromPrefs();
        } else {
            playlistMode = Playlist.PlaylistMode.SEQUENTIAL;
        }

        if (playlistMode == null) {
            if (mPlaylist != null) {
                playlistMode = mPlaylist.getPlaylistMode();
            } else if (mService != null) {
                playlistMode = mService.getPlaylistMode();
            } else {
                playlistMode = Playlist.PlaylistMode.SEQUENTIAL;
            }
        }

        return playlistMode;
    }

    /**
     * A stored name outside PlaylistMode makes valueOf throw IllegalArgumentException.
     */
    private Playlist.PlaylistMode getPlaylistModeFromPrefs() {
        Playlist.PlaylistMode playlistMode = null;

        SharedPreferences prefs = getPreferences();
        if (prefs != null) {
            playlistMode = Playlist.PlaylistMode.valueOf(prefs.getString(PLAYLIST_MODE, Playlist.PlaylistMode.SEQUENTIAL.name()));
        }

        return playlistMode;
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
     * Radio and podcast modes return OFF; otherwise the saved preference, defaulting to OFF,
     * decides.
     */
    private Playlist.RepeatMode getRepeatMode() {
        if (isInRadioMode() || isInPodcastMode()) { return Playlist.RepeatMode.OFF; }

        Playlist.RepeatMode repeatMode = getRepeatModeFromPrefs();

        if (repeatMode == null) {
            if (mPlaylist != null) {
                repeatMode = mPlaylist.getRepeatMode();
            } else if (mService != null) {
                repeatMode = mService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    private Playlist.RepeatMode getRepeatModeFromPrefs() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getPreferences();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }

        return repeatMode;
    }

    /**
     * The pause button shows only while playing and the service holds this playlist; play and
     * pause are never both visible.
     */
    private void updatePlayPauseMediaButtons(boolean isPlaying) {
        // onClick handles the play and pause buttons

        boolean showPauseButton = isPlaying && isSamePlaylist();

        if (mPlayButton == null) {
            mPlayButton = (ImageButton) findViewById(R.id.play);
        }
        if (mPlayButton != null) {
            if (showPauseButton) {
                mPlayButton.setVisibility(View.GONE);
            } else {
                mPlayButton.setVisibility(View.VISIBLE);
            }
        }

        if (mPauseButton == null) {
            mPauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (mPauseButton != null) {
            if (showPauseButton) {
                mPauseButton.setVisibility(View.VISIBLE);
            } else {
                mPauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Handles the media-control buttons. Play restarts the service at mPlaylist's current track,
     * or 0 without a playlist. Previous and next ask the service to rewind or skip when it plays
     * this playlist. Shuffle toggles and repeat cycles, each with a toast.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int viewId = v.getId();

            if (viewId == R.id.play) {
                if (mService != null) {
                    // Tell the service to play
                    mService.setPlaylist(mPlaylist);
                    mService.setPlayerType(mPlayerType);
                    Intent serviceIntent = new Intent(mService.getPlayAction(), null, this, mService.getClass());
                    serviceIntent.putExtra("org.velreria.app08.extra.TRACK_INDEX", (mPlaylist != null) ? mPlaylist.getCurrentTrack() : 0);
                    serviceIntent.putExtra("org.velreria.app08.extra.PLAYER_TYPE", mPlayerType);
                    startService(serviceIntent);
                    AndromoFirebaseAnalytics.recordEvent(getFirebaseActivityTypeEventName(), "activity_name", getActivityTitleForAnalytics(), "action", "Play");
                    AnalyticsUtils.trackUserEvent(ACTIVITY_TYPE, "Play", "Audio44451", null);
                }
            } else if (viewId == R.id.pause) {
                if (mService != null) {
                    // Tell the service to pause
                    Intent serviceIntent = new Intent(mService.getPauseAction(), null, this, mService.getClass());
                    startService(serviceIntent);
                }
            } else if (viewId == R.id.stop) {
                if (mService != null) {
                    // Tell the service to stop
                    Intent serviceIntent = new Intent(mService.getStopAction(), null, this, mService.getClass());
                    startService(serviceIntent);
                }
            } else if (viewId == R.id.prev) {
                if (isSamePlaylist()) {
                    // Prepare the serviceIntent
                    Intent serviceIntent = new Intent(mService.getRewindAction(), null, this, mService.getClass());
                    startService(serviceIntent);
                } else {
                    // When the service is not on this playlist, previous and next only move this
                    // playlist's current track and redraw; nothing plays until play is pressed.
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
                    // Prepare the serviceIntent
                    Intent intent = new Intent(mService.getSkipAction(), null, this, mService.getClass());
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
                Playlist.PlaylistMode mode = getPlaylistMode();

                if (mode == Playlist.PlaylistMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                cycleRepeatMode();
            }
        }
    }

    /**
     * Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each with its toast. Example: from
     * ONE_TRACK a tap gives ALL_TRACKS and the repeating_all_songs message; an unexpected mode
     * returns without change.
     */
    private void cycleRepeatMode() {
        Playlist.RepeatMode mode = getRepeatMode();
        Playlist.RepeatMode newMode = mode;
        String msg = null;

        switch (mode) {
            case OFF:
                newMode = Playlist.RepeatMode.ONE_TRACK;
                msg = getString(R.string.repeating_current_song);
                break;

            case ONE_TRACK:
                newMode = Playlist.RepeatMode.ALL_TRACKS;
                msg = getString(R.string.repeating_all_songs);
                break;

            case ALL_TRACKS:
                newMode = Playlist.RepeatMode.OFF;
                msg = getString(R.string.repeat_is_off);
                break;

            default:
                return;
        }

        setRepeatMode(newMode, msg);
    }

    /**
     * Shuffle on keeps the current icon and applies the enabled tint; off resets the icon and dims
     * it.
     */
    private void setShuffleIndicator(Playlist.PlaylistMode mode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (mode) {
                case SHUFFLE:
                    shuffleButton.setColorFilter(mediaControlsColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;

                case SEQUENTIAL:
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(mediaControlsColorDisabled, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ALL_TRACKS and OFF share the repeat icon and differ in tint; ONE_TRACK switches to the
     * repeat-one icon with the enabled tint.
     */
    private void setRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (mode) {
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(mediaControlsColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(mediaControlsColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;

                case OFF:
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(mediaControlsColorDisabled, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * In music mode it sets the mode on both playlists; turning shuffle on reshuffles the
     * activity's playlist and tries to copy that order to the service's, so list and playback
     * agree. It then updates the indicator, saves the preference and toasts any message. Radio
     * mode only sets and saves the mode.
     */
    private void setPlaylistMode(Playlist.PlaylistMode playlistMode, String msg) {
        if (isInMusicMode()) {
            if (mPlaylist != null) {
                mPlaylist.setPlaylistMode(playlistMode);
                if (playlistMode == Playlist.PlaylistMode.SHUFFLE) {
                    mPlaylist.shuffleSequence();
                }
            }

            Playlist servicePlaylist = (mService != null) ? mService.getPlaylist() : null;

            if (servicePlaylist != null) {
                servicePlaylist.setPlaylistMode(playlistMode);

                if (playlistMode == Playlist.PlaylistMode.SHUFFLE) {
                    // Copy the Activity's sequence to the Service
                    // If the copy fails, make the Service shuffle

                    boolean sequenceCopied = (mPlaylist != null) ? servicePlaylist.copySequence(mPlaylist) : false;

                    // The service reshuffles on its own when the copy was refused or there is no
                    // activity playlist to copy from.
                    if (! sequenceCopied) {
                        servicePlaylist.shuffleSequence();
                    }
                }
            }

            setShuffleIndicator(playlistMode);
            savePlaylistModeToPrefs(playlistMode);

            if ((msg != null) && (msg.length() > 0)) {
                statusToast(msg);
            }
        } else if (isInRadioMode()) {
            if (mPlaylist != null) {
                mPlaylist.setPlaylistMode(playlistMode);
            }

            Playlist servicePlaylist = (mService != null) ? mService.getPlaylist() : null;

            if (servicePlaylist != null) {
                servicePlaylist.setPlaylistMode(playlistMode);
            }

            savePlaylistModeToPrefs(playlistMode);

            if ((msg != null) && (msg.length() > 0)) {
                statusToast(msg);
            }
        }
    }

    /**
     * Applies the mode to the service and to the activity playlist independently, so either may be
     * absent, then updates the indicator and preferences.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
        if (mService != null) {
            mService.setRepeatMode(repeatMode);
        }

        if (mPlaylist != null) {
            mPlaylist.setRepeatMode(repeatMode);
        }

        setRepeatIndicator(repeatMode);
        saveRepeatModeToPrefs(repeatMode);

        if ((msg != null) && (msg.length() > 0)) {
            statusToast(msg);
        }
    }

    /**
     * Null or empty messages are ignored; otherwise the shared toast shows the new text.
     */
    private void statusToast(String msg) {
        if ((msg != null) && (msg.length() > 0)) {
            if (mToast == null) {
                mToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (mToast != null) {
                mToast.setText(msg);
                mToast.show();
            }
        }
    }

    /**
     * Publishes mPlaylist through the manager's static field, then asks the manager service to
     * write it to Audio44451_playlist.json; completion arrives as PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        // Save the mPlaylist Object
        Intent intent = new Intent("org.velreria.app08.Audio44451.PlaylistManager.action.SAVE", null, this, Audio44451_PlaylistManager.class);
        intent.putExtra("org.velreria.app08.PlaylistManager.extra.FILENAME", "Audio44451_playlist.json");
        Audio44451_PlaylistManager.setPlaylist(mPlaylist);
        startService(intent);
    }

    /**
     * Asks the manager to load the JSON file, passing maxAgeMillisecs; the answer arrives as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter starts an expansion.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent intent = new Intent("org.velreria.app08.Audio44451.PlaylistManager.action.LOAD", null, this, Audio44451_PlaylistManager.class);

        intent.putExtra("org.velreria.app08.PlaylistManager.extra.FILENAME", "Audio44451_playlist.json");
        intent.putExtra("org.velreria.app08.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);

        startService(intent);
    }

    /**
     * Builds an empty playlist with this activity's folder and modes, publishes it through the
     * manager's static field, and sends the four resource array ids so the manager can expand and
     * then save it. The progress view runs until PLAYLIST_EXPANDED or an expansion error.
     */
    private void expandRemotePlaylistItems() {
        Intent intent = new Intent("org.velreria.app08.Audio44451.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio44451_PlaylistManager.class);

        Playlist playlist = new Playlist.Builder(this)
                .setFolder("Audio44451/playlist_360840_57219_44451")
                .setPlaybackMode(getPlaybackMode())
                .setPlaylistMode(getPlaylistMode())
                .setRepeatMode(getRepeatMode())
                .setActivityClassName(getActivityClassNameForPlaylist())
                .build();

        if (playlist != null) {
            Audio44451_PlaylistManager.setPlaylist(playlist);

            intent.putExtra("org.velreria.app08.PlaylistManager.extra.FILES_RES_ID", R.array.Audio44451_track_files);
            intent.putExtra("org.velreria.app08.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio44451_track_titles);
            intent.putExtra("org.velreria.app08.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio44451_track_descriptions);
            intent.putExtra("org.velreria.app08.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio44451_track_types);

            intent.putExtra("org.velreria.app08.PlaylistManager.extra.FILENAME", "Audio44451_playlist.json");

            intent.putExtra("org.velreria.app08.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

            startService(intent);
            startProgress();
        } else {
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();

            // Initialize the playlist
            // Show the current list itemization of Audio Content
            initializeList();
        }
    }

    /**
     * Carries the service's position into fromPlaylist before handing it over. When the service
     * playlist differs and has the same ids, the current index comes from the service if it still
     * matches the playing item, else is found by item then file. Other ids return without handoff;
     * otherwise the service state is copied and fromPlaylist given to the service.
     */
    private void synchronizeWithService(Playlist fromPlaylist) {
        if ((mService == null) || (fromPlaylist == null)) return;

        // Change the player state if this is the playlist that is running
        Playlist servicePlaylist = mService.getPlaylist();

        if (servicePlaylist != null) {
            Playlist.logOutGuts(fromPlaylist, servicePlaylist);

            if (! servicePlaylist.equalsIgnorePlayerState(mPlaylist)) {
                // Only a playlist with the same ids as the service's can be synchronized
                if (! servicePlaylist.hasSameIds(fromPlaylist)) {
                    return;
                }

                int trackIndex = servicePlaylist.getCurrentTrack();
                if ((trackIndex != -1) && AudioItem.haveSameFile(servicePlaylist.getItem(trackIndex), mService.getCurrentItem())) {
                    // trackIndex is unchanged
                } else {
                    // See if we can find the index of the current track
                    AudioItem audioItem = mService.getCurrentItem();
                    trackIndex = (audioItem != null) ? fromPlaylist.find(audioItem) : -1;

                    if (trackIndex == -1) {
                        trackIndex = (audioItem != null) ? fromPlaylist.findByFile(audioItem.getFile()) : -1;
                    }
                }

                if (fromPlaylist.isValidTrack(trackIndex)) {
                    fromPlaylist.setCurrentTrack(trackIndex);
                }
            }

            // Transfer the playing state
            fromPlaylist.setPlayerState(mService.getState());
        }

        // Transfer the playlist from the activity to the service
        mService.setPlaylist(fromPlaylist);
        mService.setPlayerType(mPlayerType);
    }

    /**
     * Stops blinking and forces the counter visible, so it is not left hidden halfway through a
     * blink.
     */
    private void stopTimeBlink() {
        if ((mBlinker != null) && (mTimeCurrent != null)) {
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
     * Each tick flips the counter between visible and invisible, driven by Blink with 500 as its
     * first argument.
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
     * Turns SevenData into dialog text: the song title follows the track title after a blank line,
     * and the stream section lists status, listeners, peak, max and bitrate one per line. Empty
     * data leaves only title and description, and artist, album and year are cleared in both
     * cases.
     */
    private void setTrackInfoFromSevenData(AudioItem audioItem, SevenData sevenData) {
        String descriptionText = "";

        if ((sevenData != null) && (sevenData != SevenData.emptyItem())) {
            String newLine = System.getProperty("line.separator");

            String songTitle = sevenData.getSongTitle();
            mTrackInfoTitle = (songTitle.length() > 0) ? audioItem.getTitle() + newLine + newLine + songTitle : audioItem.getTitle();

            // A nonzero stream status selects the online string, zero the offline one.
            descriptionText = getString(sevenData.getStreamStatus() != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine +
                    getString(R.string.metadata_current_listeners, sevenData.getCurrentListeners(), sevenData.getUniqueListeners()) + newLine +
                    getString(R.string.metadata_peak_listeners, sevenData.getPeakListeners()) + newLine +
                    getString(R.string.metadata_max_listeners, sevenData.getMaxListeners()) + newLine +
                    getString(R.string.metadata_bitrate, sevenData.getBitrate());
        } else {
            mTrackInfoTitle = audioItem.getTitle();
        }

        mTrackInfoShoutcast = descriptionText;
        mTrackInfoArtist = "";
        mTrackInfoAlbum = "";
        mTrackInfoYear = "";
        mTrackInfoDescription = audioItem.getDescription();
    }

    /**
     * Expands the refresh item's action view when it exists, otherwise records the request for
     * onCreateOptionsMenu.
     */
    private void startProgress() {
        if (mRefresh != null) {
            MenuItemCompat.expandActionView(mRefresh);

            mStartProgressWhenActionReady = false;
        } else {
            mStartProgressWhenActionReady = true;
        }
    }

    private void stopProgress() {
        if (mRefresh != null) {
            MenuItemCompat.collapseActionView(mRefresh);
        }

        mStartProgressWhenActionReady = false;
    }

    /**
     * Cancels a running metadata fetch so its callback does not open dialogs on a destroyed
     * activity, and drops the service reference.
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
     * Binding and receiver registration repeat on every start; attachSeekBar runs now against the
     * current service state and again when mConnection connects.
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
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache refresh, unbinds and unregisters the three receivers registered in onStart, and drops
     * cached views so the next start looks them up again.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Save the Playlist if it is expandable and not being saved or expanded already
        if (mPlaylistIsExpandable && ! Audio44451_PlaylistManager.isSavingOrExpanding(this)) {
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

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * The list position is saved on every pause so initializeList can restore it later.
     */
    @Override
    protected void onPause() {
        super.onPause();
        saveListPositionToPrefs();
        mOrientationChanging = false;
    }

    /**
     * On return from the background an expandable playlist is refreshed from the manager:
     * re-expanded if the last status was EXPANDED, reloaded with the one-day age if SAVED.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (mPlaylistIsExpandable) {
            // See if the mPlaylist has to be reloaded from Json or expanded
            PlaylistManagerStatus status = Audio44451_PlaylistManager.getStatus(this);

            if (status == PlaylistManagerStatus.EXPANDED) {
                expandRemotePlaylistItems();
            } else if (status == PlaylistManagerStatus.SAVED) {
                // Get the new playlist
                loadPlaylist(MAX_AGE_MILLISECS);
            }
        }
    }

    /**
     * Marks that the activity is retained across a configuration change; onPause resets it to
     * false.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        mOrientationChanging = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Maps the request code back to a sound type and sets it only when the first result is
     * granted; an empty result array means the request was cancelled. The pending request is
     * cleared afterwards in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(mPermissionRequestPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION: {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(mPermissionRequestPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case REQUEST_WRITE_EXTERNAL_STORAGE_ALARM: {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(mPermissionRequestPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Reset the request type
        mPermissionRequestType = -1;
        mPermissionRequestPosition = -1;
    }

    /**
     * Return from the write-settings screen: if access is now granted and a request is pending,
     * the storage permission step follows, otherwise the request is dropped. canWrite is checked
     * directly, so the result code is not used.
     */
    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case SYSTEM_SETTINGS_WRITE_REQUEST:
                if (canModifySystemSettings()) {
                    if ((mPermissionRequestType != -1) && (mPermissionRequestPosition != -1)) {
                        requestWriteExternalStoragePermission(mPermissionRequestType, mPermissionRequestPosition);
                    }
                } else {
                    // Reset the request type
                    mPermissionRequestType = -1;
                    mPermissionRequestPosition = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Saves dialog state so a recreated activity can re-show it: the item still being fetched, the
     * bad URL, the visible flag and scroll offset and the track-info text, plus the progress,
     * refresh, expandable and status values.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (mGettingTrackInfo != null) {
            outState.putParcelable("GettingTrackInfo", mGettingTrackInfo);
        }
        outState.putString("LastBad7Html", mLastBad7Html);
        outState.putBoolean("ShowingTrackInfo", mShowingTrackInfo);

        // The scroll offset is read from the live view only while the dialog is shown; otherwise
        // no value is saved and the restore falls back to 0.
        if (mShowingTrackInfo && (mTrackInfoView != null)) {
            View scrollview = mTrackInfoView.findViewById(R.id.scrollview);

            if (scrollview != null) {
                mTrackInfoScrollY = scrollview.getScrollY();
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
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Sets up views and the list, restores dialog and flag state, reads the autoplay extra, then
     * builds the playlist from resources or asks the manager for it. When the manager is already
     * loading or expanding, no request is made and its broadcast fills the list later. Volume keys
     * and theme colors are set last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio44451_activity_title);

        initializeActivity();

        mRecyclerView = (RecyclerView) findViewById(R.id.recycler);

        mRecyclerView.setHasFixedSize(true);

        mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);

        if (mActivityIndex == -1) {
            mActivityIndex = ActionBarUtils.getActivityIndexFromClassNamesArray(this, R.array.activity_000_classes);
        }

        boolean trackInfoWasShowing = false;

        // restore saved information
        if (savedInstanceState != null) {
            // A fetch still in progress counts as the dialog showing, which makes the load below
            // pass 0L.
            mShowingTrackInfo = trackInfoWasShowing = savedInstanceState.getBoolean("ShowingTrackInfo");
            mLastBad7Html = savedInstanceState.getString("LastBad7Html");
            mGettingTrackInfo = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (mGettingTrackInfo != null) {
                trackInfoWasShowing = true;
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

        // See if we are expanding or just loading a playlist
        if (! Audio44451_PlaylistManager.isLoadingOrExpanding(this)) {
            // Expandable items in the type and file arrays mean the list comes from the playlist
            // manager; otherwise it is built directly from the four resource arrays.
            mPlaylistIsExpandable = Playlist.arrayContainsExpandableItems(this, R.array.Audio44451_track_types, R.array.Audio44451_track_files);

            if (mPlaylistIsExpandable) {
                // Ask for a refresh
                mNeedRefreshAction = true;

                // Get the new playlist if showing track info or if it has been a day since last fetch
                loadPlaylist(mShowingTrackInfo || trackInfoWasShowing ? 0L : MAX_AGE_MILLISECS);
            } else {
                // Construct the new one
                mPlaylist = new Playlist.Builder(this)
                        .setFolder("Audio44451/playlist_360840_57219_44451")
                        .setItems(this, R.array.Audio44451_track_files, R.array.Audio44451_track_titles, R.array.Audio44451_track_descriptions, R.array.Audio44451_track_types)
                        .setPlaybackMode(getPlaybackMode())
                        .setPlaylistMode(getPlaylistMode())
                        .setRepeatMode(getRepeatMode())
                        .setActivityClassName(getActivityClassNameForPlaylist())
                        .build();

                // Initialize the playlist
                initializeList();
            }
        } else {
            // Only a fresh start recomputes the flags; after recreation the values restored above
            // are kept.
            if (savedInstanceState == null) {
                mNeedRefreshAction = mPlaylistIsExpandable = Playlist.arrayContainsExpandableItems(this, R.array.Audio44451_track_types, R.array.Audio44451_track_files);
            }

            if (Audio44451_PlaylistManager.isExpanding(this)) {
                // If an expansion is currently running, put the refresh action into the "waiting" state
                startProgress();
            }
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.insertBannerAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), false);

        // Save the original rotation of the device at the time this activity was created
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

        Display d = wm.getDefaultDisplay();
        if (d != null) { mOriginalRotation = d.getRotation(); }
        // White selects the toolbar theme's primary text color; onToolbarSwatchReady can apply
        // other colors later.
        setMediaControlColors(Color.WHITE);
    }
}
