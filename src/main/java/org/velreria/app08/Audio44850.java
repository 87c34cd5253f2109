/*
 * Runs a playlist screen for an audio player. It builds or loads a Playlist, shows it in a
 * RecyclerView through AudioAdapter or PodcastAdapter, and turns taps, buttons and menu choices
 * into play, pause, stop, skip, seek and mode requests, sent as action intents to a bound
 * AudioService. onStart binds to the service and registers local broadcast receivers for player
 * state, ringtone results and playlist manager results, and onStop undoes the binding and the
 * registrations. An expandable playlist is loaded, expanded and saved through
 * Audio44850_PlaylistManager. The manager's broadcasts replace mPlaylist and bring the service's
 * own copy in line. Track info dialogs, share text, ringtone setting behind permission prompts,
 * and download cache state are layered on top, all keyed by the row position the adapters report.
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
import android.content.res.Resources;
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
 * Implements the click and context-menu callbacks of both adapters, so every row action arrives
 * here with the row position, which is used directly as the index into mPlaylist.
 */
public class Audio44850 extends AndromoActivity
        implements View.OnClickListener,
        AudioAdapter.CreateContextMenuListener,
        AudioAdapter.ItemClickListener,
        PodcastAdapter.CreateContextMenuListener,
        PodcastAdapter.ItemClickListener {
    /**
     * Category name passed to the analytics calls; getFirebaseActivityTypeEventName also
     * lowercases it into the event name, for example "audio_event".
     */
    private static final String ACTIVITY_TYPE = "Audio";

    // This value determines which of the player classes will be used
    private static final int mPlayerType = 0;

    /**
     * getPreferences() picks one of these two file names by isInAudioMode, so shuffle and repeat
     * choices are stored apart for audio and soundboard screens.
     */
    public static final String AUDIO_PREFS_NAME = "org.velreria.app08.AudioActivity";
    public static final String SOUNDBOARD_PREFS_NAME = "org.velreria.app08.SoundBoardActivity";
    /**
     * Preference keys for the shuffle and repeat choices; the stored values are enum names read
     * back with valueOf.
     */
    public static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    public static final String REPEAT_MODE = "REPEAT_MODE";
    private static final String PLAYLIST = "PLAYLIST";

    // Requested features
    private static boolean mDownloadEnabled = true;

    /**
     * Obtained in onCreate before any receiver is registered; all four receivers in this class
     * register and unregister through it, so they only receive broadcasts sent inside this app
     * process.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Last text put in the track title view. It is kept in a field so onSaveInstanceState can
     * store it, and so the stop and now-playing handlers can compare it against the no_track
     * string.
     */
    private String mStatusText;
    /**
     * Found lazily by initializeActivity and updatePlayPauseMediaButtons; at any moment one of
     * play and pause is visible and the other is GONE.
     */
    private ImageButton mPlayButton;
    private ImageButton mPauseButton;
    private ImageButton mStopButton;
    protected RecyclerView mRecyclerView;
    protected LinearLayoutManager mLayoutManager;

    /**
     * Item whose track info is being fetched; non-null means the progress dialog is pending.
     * onPrepareDialog hands it to getTrackInfo, and when it survives in the saved bundle, onCreate
     * forces a fresh playlist load.
     */
    private AudioItem mGettingTrackInfo;

    /**
     * On every cache connection the cache service is pointed at CACHE_FILENAME, and the older
     * per-screen map file is merged into it and deleted.
     */
    private static final String CACHE_FILENAME = "audio_cache.dat";
    private static final String OLD_CACHE_FILENAME = "Audio44850_cache.dat";
    /**
     * Playlist shown in the list. It can be replaced by the service's instance in
     * onServiceConnected or by the manager's result in PlaylistManagerReceiver, and after each
     * replacement the adapter and the service are pointed at the new object.
     */
    private Playlist mPlaylist;
    private AudioCache mAudioCache;
    private PlaylistManagerReceiver mPlaylistManagerReceiver;
    private Toast mToast = null;

    /**
     * All three ringtone-type features are off here, so createContextMenu adds none of those
     * entries and onContextItemSelected does nothing for their groups except return true.
     */
    private boolean bContextRingtoneEnabled = false;
    private boolean bContextNotificationSoundEnabled = false;
    private boolean bContextAlarmSoundEnabled = false;

    /**
     * Checks, in this order, a mounted external storage, a playlist, a valid position, a
     * non-Shoutcast item and, for the ringtone type alone, a telephony-capable device, and shows a
     * toast for the first check that fails. Only when every check passes are the item, the
     * playlist folder and the RingtoneManager type sent to SetRingtoneService, whose answer comes
     * back as a broadcast to SetRingtoneReceiver.
     */
    private void setAsRingtone(int pos, int type) {
        if (isExternalStorageWriteable()) {
            // Hand the selected item to the ringtone service
            AudioItem ringtoneItem;
            if (mPlaylist != null) {
                if (mPlaylist.isValidTrack(pos)) {
                    ringtoneItem = mPlaylist.getItem(pos);
                } else {
                    ringtoneItem = null;
                }
                if (ringtoneItem != null) {
                    // Shoutcast items are refused; the message names the requested kind of sound
                    // through getRingtoneTypeAsString.
                    if (ringtoneItem.getTrackType().isShoutcast()) {
                        String message =
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeAsString(type));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else
                    if (!isPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                        String message = getString(R.string.unable_to_set_ringtone_on_wifi);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else {
                        // The item travels as a Parcelable extra together with the folder, so the
                        // service can find an asset file relative to the playlist folder.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("org.velreria.app08.SetRingtoneService.AUDIO_ITEM", ringtoneItem);
                        intent.putExtra("org.velreria.app08.SetRingtoneService.AUDIO_FOLDER", mPlaylist.getFolder());
                        intent.putExtra("org.velreria.app08.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            // Reached when storage is unmounted or mounted read-only, since
            // isExternalStorageWriteable accepts only MEDIA_MOUNTED.
            String message =
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeAsString(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Maps a RingtoneManager type to its display string. Any other value throws
     * IllegalArgumentException, so callers must pass one of the three types that
     * requestWriteExternalStoragePermission and onRequestPermissionsResult use.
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
     * A missing TelephonyManager counts as a phone; only a manager that reports PHONE_TYPE_NONE
     * makes this false.
     */
    private boolean isPhone() {
        TelephonyManager telephonyManager =
                (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Both share switches are on: onCreateOptionsMenu pins the share item to the toolbar, and
     * createContextMenu adds a share entry to each row's menu.
     */
    private boolean bContextShareEnabled = true;
    private boolean bOptionsMenuShareEnabled = true;

    /**
     * Set in onServiceConnected from the local binder and cleared only in onDestroy. Most methods
     * check it for null because the bind finishes asynchronously after onStart.
     */
    private AudioService mService;
    /**
     * Looked up again by attachSeekBar and nulled in onStop. In music mode onEverySecond stops
     * rescheduling once this is null.
     */
    private SeekBar mSeekBar;
    private TextView mTitle;
    private TextView mTimeCurrent;
    private TextView mTimeTotal;
    /**
     * Shown for the elapsed and total time whenever no valid value is known, including when the
     * service reports -1.
     */
    private static final String INITIAL_COUNTER_STRING = "0:00";
    /**
     * mBinding is set before bindService and mBound once onServiceConnected runs.
     * bindToAudioService checks both so a second onStart does not bind twice, and
     * unbindFromAudioService clears both.
     */
    private boolean mBound = false;
    private boolean mBinding = false;

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Cancels a running track info fetch and drops the item and service references before the base
     * class tears down; the unbind already happened in onStop.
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
     * One day: 24*60*60*1000 = 86,400,000 ms, passed to the playlist manager as the maximum age of
     * a saved playlist file.
     */
    static final long MAX_AGE_MILLISECS = 24*60*60*1000;
    /**
     * The bundle is restored first because the playlist branch below depends on whether track info
     * was showing or being fetched. Then one of three paths runs: ask the manager to load an
     * expandable playlist, build a fixed playlist from resource arrays and fill the list at once,
     * or, when the manager is already busy, only recompute the expandable flag and show progress.
     * In the first and third paths the list is filled later by PlaylistManagerReceiver.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio44850_activity_title);

        initializeActivity();

        mRecyclerView = (RecyclerView) findViewById(R.id.recycler);
        mRecyclerView.setHasFixedSize(true);

        mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);

        // Index of this screen in the top-level class array; createShareIntent uses it to find the
        // screen title for the fallback share text.
        if (mActivityIndex == -1) {
            mActivityIndex = ActionBarUtils.getActivityIndexFromClassNamesArray(this, R.array.activity_000_classes);
        }

        // True when a fetch was in progress at save time; together with mShowingTrackInfo it
        // forces a zero maximum age for the playlist load below.
        boolean showingTrackInfo = false;
        if (savedInstanceState != null) {
            mShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            mLastBad7Html = savedInstanceState.getString("LastBad7Html");
            mGettingTrackInfo = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (mGettingTrackInfo != null) {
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
            if (mStatusText != null) {
                // Puts the saved title back into the view at once, before any service state
                // arrives.
                setStatusText(mStatusText);
            }
            mStartProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            mNeedRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            mPlaylistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 means no autoplay. A value of 0 or more is played by initializeList or
            // onServiceConnected once both playlist and service exist, and only if the service is
            // stopped or paused on another playlist.
            mAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // First-track autoplay is off for this screen; initializeList and onServiceConnected both
        // check this flag.
        mAutoplayFirstTrack = false;
        // When the manager is still loading or expanding, its broadcast will deliver the playlist,
        // so this path starts no new load.
        if (!Audio44850_PlaylistManager.isLoadingOrExpanding(this)) {
            final int playlistTypeFilesResId = R.array.Audio44850_track_types;
            final int playlistFilesResId = R.array.Audio44850_track_files;
            // Check whether any playlist entry needs to be expanded
            mPlaylistIsExpandable = Playlist.arrayContainsExpandableItems(this, playlistTypeFilesResId, playlistFilesResId);
            // Expandable playlists come from the manager, so the refresh action is kept in the
            // options menu.
            if (mPlaylistIsExpandable) {
                mNeedRefreshAction = true;

                long maxAgeMillisecs;
                if (!mShowingTrackInfo && !showingTrackInfo) {
                    // Accept a saved playlist that is up to a day old
                    maxAgeMillisecs = MAX_AGE_MILLISECS;
                } else {
                    // Track info was being shown or fetched, so force a reload
                    maxAgeMillisecs = 0;
                }
                // The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED at
                // PlaylistManagerReceiver, and the second one starts an expand.
                loadPlaylist(maxAgeMillisecs);
            } else {
                // Non-expandable: titles, descriptions, files and types come straight from the
                // four resource arrays, and the modes from preferences.
                final int titlesResId = R.array.Audio44850_track_titles;
                final int descriptionsResId = R.array.Audio44850_track_descriptions;
                final int trackTypesResId = R.array.Audio44850_track_types;

                // This is a non-expandable playlist in the APK resources, so use it.
                mPlaylist =
                        new Playlist.Builder(this)
                                .setFolder("Audio44850/playlist_360840_57219_44850")
                                .setItems(this, playlistFilesResId, titlesResId, descriptionsResId, trackTypesResId)
                                .setPlaybackMode(getPlaybackMode())
                                .setPlaylistMode(getPlaylistMode())
                                .setRepeatMode(getRepeatMode())
                                .setActivityClassName(getActivityClassNameForPlaylist())
                                .build();
                initializeList();
            }
        } else {
            // With a null bundle the restored flags are missing, so the expandable flag and
            // refresh action must be recomputed from the resource arrays.
            if (savedInstanceState == null) {
                // Instance state was lost, so work out again whether the playlist is expandable.
                final int playlistTypeFilesResId = R.array.Audio44850_track_types;
                final int playlistFilesResId = R.array.Audio44850_track_files;
                mNeedRefreshAction = mPlaylistIsExpandable = Playlist.arrayContainsExpandableItems(this, playlistTypeFilesResId, playlistFilesResId);
            }
            // Only an expand shows the progress indicator; a pending load or save does not.
            if (Audio44850_PlaylistManager.isExpanding(this)) {
                startProgress();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        final LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // The banner goes into contentAdLayout; onDelayedAdLoad repeats the same call.
        AdManager.insertBannerAd(this, contentAdLayout, false);

        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            mOriginalRotation = display.getRotation();
        }

        // -1 tells setMediaControlColors to take the color from the toolbar theme.
        setMediaControlColors(-1);
    }
    private int mOriginalRotation = -1;

    private int mediaControlsColor = 0xdfffffff;
    private int mediaControlsColorDisabled = 0xdfffffff;
    private int mediaControlsBackgroundColor;
    /**
     * With -1 the primary text color of the toolbar theme is used when that theme attribute
     * resolves; otherwise the current mediaControlsColor stays. The disabled color is then derived
     * from it through the same theme, falling back to the normal color. Play, pause, prev, next
     * and both time texts get the normal color, while the shuffle and repeat indicators start in
     * the disabled color until setShuffleIndicator or setRepeatIndicator tint them again.
     */
    private void setMediaControlColors(int controlsColor) {
        TextView textView;
        ImageView imageView;

        if (controlsColor == -1) {
            final int toolbarThemeRId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeRId != 0) {
                final Context toolbarContext = ThemeUtils.getThemedContext(this, toolbarThemeRId);
                controlsColor = ThemeUtils.getTextColorPrimary(toolbarContext);
                mediaControlsColor = controlsColor;
            }
        } else {
            mediaControlsColor = controlsColor;
        }
        // Default the disabled color to the normal one in case the theme lookup just below does
        // not resolve.
        mediaControlsColorDisabled = mediaControlsColor;
        final int toolbarThemeRId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeRId != 0) {
            final Context toolbarContext = ThemeUtils.getThemedContext(this, toolbarThemeRId);
            mediaControlsColorDisabled = ThemeUtils.getDisabledColor(toolbarContext, mediaControlsColor);
        }

        imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            // SRC_IN keeps the icon's shape and replaces its pixels with the tint color.
            imageView.setColorFilter(mediaControlsColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(mediaControlsColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.track_title);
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

        // The indicators start in the disabled tint; initializeIndicators brightens them when
        // shuffle or repeat is on.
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
     * -1 means no swatch color was found, so the layout's own background stays.
     */
    private void setMediaControlsBackgroundColor(int color) {
        if (color != -1) {
            mediaControlsBackgroundColor = color;
            LinearLayout mediaControls = (LinearLayout) findViewById(R.id.music_controls);
            if (mediaControls != null) {
                mediaControls.setBackgroundColor(mediaControlsBackgroundColor);
            }
        }
    }

    /**
     * Read again from podcast preferences on every onStart.
     */
    private PlayMode mDefaultPlayMode = PlayMode.STREAM;

    /**
     * The bind is asynchronous, so if the service has not connected yet attachSeekBar shows the
     * idle state here, and onServiceConnected refreshes the controls once mService is set.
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
     * After the conditional save, this reverses onStart: the cache refresh is cancelled, the
     * service unbound and the three receivers removed.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Save the expandable playlist unless the playlist manager is already saving or expanding it.
        if (mPlaylistIsExpandable && (!Audio44850_PlaylistManager.isSavingOrExpanding(this))) {
            savePlaylist();
        }
        if (mRefreshAudioCacheTask != null) {
            mRefreshAudioCacheTask.cancel(true);
            mRefreshAudioCacheTask = null;
        }
        unbindFromAudioService();
        unregisterAudioServiceReceiver();
        unregisterSetRingtoneReceiver();
        unregisterPlaylistManagerReceiver();
        // Nulling mTitle makes setStatusText look the view up again, and nulling mSeekBar stops
        // the once-a-second loop in music mode.
        mTitle = null;
        mSeekBar = null;
        stopProgress();
        stopTimeBlink();
    }

    private static final String TAG = "AudioActivity";

    /**
     * Polls the service once a second while it plays. In music mode it moves the seek bar and the
     * elapsed time; in radio mode, with no seek bar, only the time text. It posts itself again
     * only while isPlaying is true, so a pause or stop ends the loop, and attachSeekBar or
     * attachCurrentTime starts it again. A position of -1 shows 0:00.
     */
    private Runnable onEverySecond = new Runnable() {
        @Override
        public void run() {
            if (mService != null) {
                if (mSeekBar != null) {
                    int position = mService.getCurrentPosition();

                    if (position != -1) {
                        mSeekBar.setProgress(position);
                        String counterString = formatCounterString(position);
                        setTimeCurrent(counterString);
                    } else {
                        mSeekBar.setProgress(position);
                        setTimeCurrent(INITIAL_COUNTER_STRING);
                    }

                    // postDelayed on the view runs the next tick on the UI thread, where the views
                    // may be touched.
                    if (mService.isPlaying()) {
                        // Keep the task running for more updates
                        mSeekBar.postDelayed(onEverySecond, 1000);
                    }
                } else if (isInRadioMode()) {
                    int position = mService.getCurrentPosition();

                    if (position != -1) {
                        String counterString = formatCounterString(position);
                        setTimeCurrent(counterString);
                    } else {
                        setTimeCurrent(INITIAL_COUNTER_STRING);
                    }

                    if (mService.isPlaying()) {
                        // Keep the task running for more updates
                        mTimeCurrent.postDelayed(onEverySecond, 1000);
                    }
                }
            }
        }
    };

    /**
     * Delegates to MathUtils to turn milliseconds into counter text in the same style as
     * INITIAL_COUNTER_STRING.
     */
    private static String formatCounterString(int position) {
        return MathUtils.formatCounterStringFromMillisecs(position);
    }

    /**
     * The text is stored even when the title view is missing, so onSaveInstanceState and the
     * no_track comparisons still see it.
     */
    private void setStatusText(String s) {
        mStatusText = s;
        if (mTitle == null) {
            mTitle = (TextView) findViewById(R.id.track_title);
        }
        if (mTitle != null) {
            mTitle.setText(mStatusText);
        }
    }

    /**
     * The running fetch for the track info dialog: a SevenTask, an AssetMediaMetadataTask or a
     * MediaMetadataTask. It is cancelled by the progress dialog's cancel listener and by
     * onDestroy, and cleared when a result arrives.
     */
    private CancellableTask mTrackInfoMetadataTask;
    private static AndromoActivity.ParentCheck mParentCheck = new AndromoActivity.ParentCheck();

    // Dialog IDs
    private static final int DIALOG_LOADING = 1;
    /**
     * DIALOG_GETTING_TRACK_INFO shows a spinner and starts the fetch in onPrepareDialog; the fetch
     * result then shows DIALOG_TRACK_INFO.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    // Track Info Constants
    private static final String SHOWING_TRACK_INFO = "SHOWING_TRACK_INFO";

    private static final int EPISODE_ACTIVITY_RESULT = 1;

    // Context menu group IDs
    private static final int ID_CONTEXT_MENU_RINGTONE = 1;

    /**
     * Each menu entry carries its action as the group ID and the row position as the item ID, so
     * onContextItemSelected switches on getGroupId and uses getItemId as the playlist index. The
     * values run 1 to 6 and 11 to 19 and must stay distinct.
     */
    private static final int ID_CONTEXT_MENU_NOTIFICATION_SOUND = ID_CONTEXT_MENU_RINGTONE + 1;
    private static final int ID_CONTEXT_MENU_ALARM_SOUND = ID_CONTEXT_MENU_NOTIFICATION_SOUND + 1;
    private static final int ID_CONTEXT_MENU_SHARE = ID_CONTEXT_MENU_ALARM_SOUND + 1;
    private static final int ID_CONTEXT_MENU_STOP_PLAYBACK = ID_CONTEXT_MENU_SHARE + 1;
    private static final int ID_CONTEXT_MENU_TRACK_INFO = ID_CONTEXT_MENU_STOP_PLAYBACK + 1;
    private static final int ID_CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int ID_CONTEXT_MENU_DOWNLOAD = ID_CONTEXT_MENU_DOWNLOAD_AND_PLAY + 1;
    private static final int ID_CONTEXT_MENU_CANCEL_DOWNLOAD = ID_CONTEXT_MENU_DOWNLOAD + 1;
    private static final int ID_CONTEXT_MENU_STREAM = ID_CONTEXT_MENU_CANCEL_DOWNLOAD + 1;
    private static final int ID_CONTEXT_MENU_PLAY = ID_CONTEXT_MENU_STREAM + 1;
    private static final int ID_CONTEXT_MENU_PAUSE = ID_CONTEXT_MENU_PLAY + 1;
    private static final int ID_CONTEXT_MENU_STOP = ID_CONTEXT_MENU_PAUSE + 1;
    private static final int ID_CONTEXT_MENU_REWIND = ID_CONTEXT_MENU_STOP + 1;
    private static final int ID_CONTEXT_MENU_DELETE = ID_CONTEXT_MENU_REWIND + 1;

    // Permission request codes
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE = ID_CONTEXT_MENU_RINGTONE;
    /**
     * The permission request codes reuse group IDs 1, 2 and 3, so the pending operation type and
     * the request code are one number, and both requestWriteExternalStoragePermission and
     * onRequestPermissionsResult switch on it to pick the RingtoneManager type.
     */
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION = ID_CONTEXT_MENU_NOTIFICATION_SOUND;
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE_ALARM = ID_CONTEXT_MENU_ALARM_SOUND;
    /**
     * Request code that onActivityResult checks when the system write-settings screen returns.
     */
    private static final int SYSTEM_SETTINGS_WRITE_REQUEST = 50;

    // Pending permission request, used with ActivityCompat.requestPermissions()
    private int mPermissionRequestType = -1;
    /**
     * Both pending fields are -1 when nothing is pending. They carry a ringtone operation across
     * the settings screen and the permission dialog until setAsRingtone runs or the user declines.
     */
    private int mPermissionRequestPosition = -1;

    /**
     * Only MEDIA_MOUNTED counts as writable; a read-only mount fails this check.
     */
    private static boolean isExternalStorageWriteable() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    private static boolean isExternalStorageReadable() {
        String state = Environment.getExternalStorageState();
        return (Environment.MEDIA_MOUNTED.equals(state) ||
                Environment.MEDIA_MOUNTED_READ_ONLY.equals(state));
    }

    int mActivityIndex = -1;
    /**
     * Builds the share text from the most specific source available. When the service is alive it
     * uses the now-playing text, plus the item's file address in podcast mode or for Shoutcast
     * items. Otherwise it uses the playlist's current item through getShareTextForItem. If nothing
     * was found it falls back to the screen title. For example, with the service playing "Song A",
     * the text is the listening_to string applied to "Song A". The result is a plain-text
     * ACTION_SEND intent, and every path returns one.
     */
    private Intent createShareIntent() {
        String shareMessage = "";

        if ((mService != null) && mService.isAlive()) {
            String nowPlayingText = mService.getNowPlayingText();
            // The no_track placeholder is treated like empty text, so it is never shared.
            if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track))) {
                shareMessage = getString(R.string.listening_to, nowPlayingText);
            }
            AudioItem currentItem = mService.getCurrentItem();
            if (currentItem != null) {
                if (isInPodcastMode() || currentItem.isShoutcast()) {
                    if (shareMessage.length() > 0) {
                        shareMessage += " ";
                    }
                    shareMessage += currentItem.getFile();
                }
            }
        } else if (mPlaylist != null) {
            // -1 means no current track, which leaves the message empty for the title fallback
            // below.
            int currentItem = mPlaylist.getCurrentTrack();
            if (currentItem != -1) {
                shareMessage = getShareTextForItem(mPlaylist.getCurrentItem());
            }
        }

        if (shareMessage.length() == 0) {
            String activityTitle = ActionBarUtils.getActivityTitleFromIndex(this, mActivityIndex, R.array.activity_000_titles);
            shareMessage = getString(R.string.listening_to, activityTitle);
        }

        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
        return sendIntent;
    }

    /**
     * Returns null after a toast when there is no playlist or no item at the position;
     * onContextItemSelected checks for null before starting the activity.
     */
    private Intent createShareIntent(int position) {
        if (mPlaylist != null) {
            AudioItem audioItem = mPlaylist.getItem(position);
            if (audioItem != null) {
                final String shareIntentDataString = getShareTextForItem(audioItem);
                String shareMessage = shareIntentDataString;
                if (shareMessage.length() == 0) {
                    String activityTitle = ActionBarUtils.getActivityTitleFromIndex(this, mActivityIndex, R.array.activity_000_titles);
                    shareMessage = getString(R.string.listening_to, activityTitle);
                }

                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                return sendIntent;
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        return null;
    }

    /**
     * Formats "title (artist, album, date)" with only the parts that are present, then wraps the
     * result in the listening_to string. For example, title "Song", artist "Band", no album and
     * date "2001" gives "Song (Band, 2001)". In podcast mode the date is parsed and shown in the
     * abbreviated system format. Podcast mode and Shoutcast items append the file address. Without
     * a title the file address is used alone, and a null item gives listening_to with an empty
     * name.
     */
    private String getShareTextForItem(AudioItem audioItem) {
        String name = "";

        if (audioItem != null) {
            final String title = audioItem.getTitle();
            if (title != null && title.length() > 0) {
                name = title;
                String artist = audioItem.getArtist();
                String album = audioItem.getAlbum();
                String date = audioItem.getDate();
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasDate = (date != null && date.length() > 0);

                if (hasArtist || hasAlbum || hasDate) {
                    name += " (";
                    if (hasArtist) {
                        name += artist;
                        if (hasAlbum) {
                            name += ", " + album;
                        }
                        if (hasDate) {
                            if (!isInPodcastMode()) {
                                name += ", " + date;
                            } else {
                                Date dateOfDate = DateHelper.parseDate(date);
                                name += ", " + DateUtils.formatDateTime(this, dateOfDate.getTime(), DateUtils.FORMAT_SHOW_DATE|DateUtils.FORMAT_ABBREV_ALL);
                            }
                        }
                    } else if (hasAlbum) {
                        name += album;
                        if (hasDate) {
                            if (!isInPodcastMode()) {
                                name += ", " + date;
                            } else {
                                Date dateOfDate = DateHelper.parseDate(date);
                                name += ", " + DateUtils.formatDateTime(this, dateOfDate.getTime(), DateUtils.FORMAT_SHOW_DATE|DateUtils.FORMAT_ABBREV_ALL);
                            }
                        }
                    } else {
                        if (hasDate) {
                            if (isInPodcastMode()) {
                                Date dateOfDate = DateHelper.parseDate(date);
                                name += DateUtils.formatDateTime(this, dateOfDate.getTime(), DateUtils.FORMAT_SHOW_DATE|DateUtils.FORMAT_ABBREV_ALL);
                            } else {
                                name +=  date;
                            }
                        }
                    }
                    name += ")";
                }

                // The address is appended after a space so the share text carries a link the
                // receiver can open.
                if (isInPodcastMode() || audioItem.isShoutcast()) {
                    if (name.length() > 0) {
                        name += " ";
                    }
                    name += audioItem.getFile();
                }
            } else {
                // Without a title the file address becomes the whole name, with no parenthesised
                // details.
                final String keyName = audioItem.getFile();
                if (keyName != null && keyName.length() > 0) {
                    name = audioItem.getFile();
                }
            }
        }

        return getString(R.string.listening_to, name);
    }

    /**
     * Asks Audio44850_PlaylistManager to read the playlist JSON file, with maxAgeMillisecs passed
     * through unchanged as the age limit. The result comes back as a broadcast to
     * PlaylistManagerReceiver, not as a return value.
     */
    private void loadPlaylist(final long maxAgeMillisecs) {
        Intent intent = new Intent("org.velreria.app08.Audio44850.PlaylistManager.action.LOAD", null, this, Audio44850_PlaylistManager.class);
        intent.putExtra("org.velreria.app08.PlaylistManager.extra.FILENAME", "Audio44850_playlist.json");
        intent.putExtra("org.velreria.app08.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * The playlist is handed to the manager through its static setter before the SAVE action
     * starts, because the intent itself carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("org.velreria.app08.Audio44850.PlaylistManager.action.SAVE", null, this, Audio44850_PlaylistManager.class);
        intent.putExtra("org.velreria.app08.PlaylistManager.extra.FILENAME", "Audio44850_playlist.json");
        Audio44850_PlaylistManager.setPlaylist(mPlaylist);
        startService(intent);
    }
    /**
     * Builds a playlist with this screen's folder and modes but no items, hands it to the manager,
     * and starts EXPAND with the four resource array IDs and a request to save afterwards. The
     * manager's PLAYLIST_EXPANDED broadcast then swaps the result in and stops the progress
     * indicator started here.
     */
    private void expandRemotePlaylistItems() {
        Intent expandIntent = new Intent("org.velreria.app08.Audio44850.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio44850_PlaylistManager.class);
        Playlist newPlaylist =
                new Playlist.Builder(this)
                .setFolder("Audio44850/playlist_360840_57219_44850")
                .setPlaybackMode(getPlaybackMode())
                .setPlaylistMode(getPlaylistMode())
                .setRepeatMode(getRepeatMode())
                .setActivityClassName(getActivityClassNameForPlaylist())
                .build();
        // If the builder returns null, a toast explains the failure and the list is filled from
        // whatever mPlaylist already holds.
        if (newPlaylist != null) {
            Audio44850_PlaylistManager.setPlaylist(newPlaylist);
            expandIntent.putExtra("org.velreria.app08.PlaylistManager.extra.FILES_RES_ID", R.array.Audio44850_track_files);
            expandIntent.putExtra("org.velreria.app08.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio44850_track_titles);
            expandIntent.putExtra("org.velreria.app08.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio44850_track_descriptions);
            expandIntent.putExtra("org.velreria.app08.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio44850_track_types);
            expandIntent.putExtra("org.velreria.app08.PlaylistManager.extra.FILENAME", "Audio44850_playlist.json");
            expandIntent.putExtra("org.velreria.app08.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(expandIntent);
            startProgress();
        } else {
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            initializeList();
        }
    }

    private int mAutoPlayTrack = -1;
    private boolean mAutoplayFirstTrack;

    /**
     * In audio mode the music_controls ViewStub is inflated with the controls layout, and a null
     * result hides the stub. Every control button that exists in the layout then sends its clicks
     * to onClick.
     */
    private void initializeActivity() {
        if (isInAudioMode()) {
            ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
            if (controlsStub != null) {
                controlsStub.setLayoutResource(R.layout.music_controls);
                // -1 is View.NO_ID, so the inflated root keeps the ID from its own layout instead
                // of taking a new one.
                controlsStub.setInflatedId(-1);
                View inflated = controlsStub.inflate();
                if (inflated == null) {
                    controlsStub.setVisibility(View.GONE);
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

        ImageButton imageButton;
        imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
    }

    /**
     * Creates the adapter on first use; later calls point the existing adapter at the current
     * mPlaylist (and the cache in podcast mode), then the saved scroll position is restored. With
     * both playlist and service present, a pending autoplay track plays only if the service is
     * stopped, or paused on a different playlist, so a paused session of this same playlist is not
     * restarted. mAutoPlayTrack goes back to -1 either way, so each request fires at most once.
     */
    private void initializeList() {
        if (mRecyclerView == null) {
            return;
        }
        if (mRecyclerView.getAdapter() == null) {
            if (isInPodcastMode()) {
                mRecyclerView.setAdapter(new PodcastAdapter(this, this, this, mPlaylist, mAudioCacheService, R.layout.audio_list_row_audio44850));
            } else {
                mRecyclerView.setAdapter(new AudioAdapter(this, this, this, mPlaylist, R.layout.audio_list_row_audio44850));
            }
        } else if (isInPodcastMode()) {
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
        setListPositionFromPrefs();
        if (mPlaylist != null && mService != null) {
            if (mAutoPlayTrack >= 0) {
                final boolean samePlaylist = mPlaylist.hasSameIds(mService.getPlaylist());
                if (mService.isStopped() || (mService.isPaused() && !samePlaylist)) {
                    playTrack(mAutoPlayTrack);
                }
                mAutoPlayTrack = -1;
            } else {
                // With no pending track and first-track autoplay off, the method returns without
                // touching mAutoplayFirstTrack.
                if (!mAutoplayFirstTrack) {
                    return;
                }
                final boolean samePlaylist = mPlaylist.hasSameIds(mService.getPlaylist());
                if (mService.isStopped() || (mService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            }
            mAutoplayFirstTrack = false;
        }
    }

    /**
     * Remembers a progress request made before the options menu existed; onCreateOptionsMenu
     * repeats it once mRefresh is found, and the flag is also saved in the bundle.
     */
    private boolean mStartProgressWhenActionReady;
    /**
     * Expands the refresh item's action view as the busy display; before the menu is built it only
     * sets the flag.
     */
    private void startProgress() {
        if (mRefresh != null) {
            MenuItemCompat.expandActionView(mRefresh);
            mStartProgressWhenActionReady = false;
        } else {
            mStartProgressWhenActionReady = true;
        }
    }

    /**
     * Clearing the flag here stops a later onCreateOptionsMenu from expanding the refresh item
     * again.
     */
    private void stopProgress() {
        if (mRefresh != null) {
            MenuItemCompat.collapseActionView(mRefresh);
        }
        mStartProgressWhenActionReady = false;
    }

    /**
     * True only for expandable playlists; decides whether onCreateOptionsMenu keeps the refresh
     * item.
     */
    private boolean mNeedRefreshAction;
    private boolean mPlaylistIsExpandable;
    private MenuItem mRefresh;

    /**
     * Picks one of four menu resources by mode, pins or removes share, and keeps the refresh item
     * only when mNeedRefreshAction is set, repeating any progress request made before the menu
     * existed. The base call receives true in podcast mode or when PreferenceUtils reports global
     * preferences as enabled.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();

        int menuId;
        if (isInMusicMode()) {
            menuId = R.menu.audio_list_options_menu;
        } else if (isInRadioMode()) {
            menuId = R.menu.radio_list_options_menu;
        } else if (isInPodcastMode()) {
            menuId = R.menu.podcast_list_options_menu;
        } else {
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

        return super.onCreateOptionsMenu(inflater, menu, isInPodcastMode() || PreferenceUtils.areGlobalPrefsEnabled());
    }

    /**
     * Handles item selections
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // processed decides whether the base class also sees the item. Shuffle, repeat without a
        // playlist, and preferences outside podcast mode leave it false, so those fall through to
        // super.onOptionsItemSelected.
        boolean processed = false;
        Intent intent;

        switch (item.getItemId()) {
            // Both createShareIntent overloads build ACTION_SEND intents; the no-argument one
            // returns an intent on every path, so no null check is needed here.
            case R.id.share:
                intent = createShareIntent();
                startActivity(intent);
                processed = true;
                break;

            case R.id.shuffle_mode_off:
            case R.id.shuffle_mode_on:
            {
                // The checked submenu entry decides the mode; setPlaylistMode stores it and passes
                // it to the service.
                final Playlist.PlaylistMode playlistMode =
                        (item.getItemId() == R.id.shuffle_mode_on ? Playlist.PlaylistMode.SHUFFLE : Playlist.PlaylistMode.SEQUENTIAL);
                setPlaylistMode(playlistMode, null);
                // The base class still gets to handle this selection
                break;
            }

            case R.id.repeat_mode_off:
            case R.id.repeat_mode_single:
            case R.id.repeat_mode_all:
            {
                // Without a playlist the repeat choice is ignored here and the item goes on to the
                // base class.
                if (mPlaylist != null) {
                    final Playlist.RepeatMode repeatMode;
                    switch (item.getItemId()) {
                        case R.id.repeat_mode_single:
                            repeatMode = Playlist.RepeatMode.ONE_TRACK;
                            break;
                        case R.id.repeat_mode_all:
                            repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                            break;
                        default:
                            repeatMode = Playlist.RepeatMode.OFF;
                            break;
                    }
                    setRepeatMode(repeatMode, null);
                    processed = true;
                }
                break;
            }

            case R.id.stop:
                if (mService != null) {
                    // The stop intent is aimed at the bound service's own class with that
                    // service's stop action string.
                    intent = new Intent(mService.getStopAction(), null, this, mService.getClass());
                    startService(intent);
                }
                processed = true;
                break;

            case R.id.goto_current_track:
                // Valid only when the service holds this same playlist and the playlist has a
                // current track; otherwise a toast says there is none.
                if (mPlaylist != null && mService != null && isInPodcastMode()) {
                    final boolean samePlaylist = mPlaylist.hasSameIds(mService.getPlaylist());
                    int trackNum = mPlaylist.getCurrentTrack();

                    if (!samePlaylist || trackNum == -1) {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    } else {
                        // Go to the podcast screen
                        intent = new Intent(this, Audio44850.class);
                        // FLAG_ACTIVITY_CLEAR_TOP clears activities above an existing instance of
                        // this screen in the task. The playlist travels through the manager's
                        // static holder and the position as TRACK_INDEX.
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", trackNum);
                        Audio44850_PlaylistManager.setPlaylist(mPlaylist);
                        startActivity(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                processed = true;
                break;

            case R.id.refresh:
                // The scroll position is stored first, so initializeList can return to it when the
                // refreshed playlist arrives.
                saveListPositionToPrefs();
                // Fetch the remote playlist items again
                expandRemotePlaylistItems();

                AndromoFirebaseAnalytics.recordEvent(
                        getFirebaseActivityTypeEventName(),
                        "activity_name", getActivityTitleForAnalytics(),
                        "action", "Refresh"
                );
                AnalyticsUtils.trackUserEvent(ACTIVITY_TYPE,"Refresh", "Audio44850", null);
                AnalyticsUtils.trackAndromoEvent(ACTIVITY_TYPE, "Refresh", null, null);

                processed = true;
                break;

            case R.id.preferences:
                // Preferences are handled here only in podcast mode; other modes leave the item to
                // the base class.
                if (isInPodcastMode()) {
                    intent = new Intent(this, PodcastPreferences.class);
                    startActivity(intent);
                    processed = true;
                }
                break;
        }

        if (!processed) {
            // Not handled above, so pass it to the base class
            return super.onOptionsItemSelected(item) || processed;
        }
        return processed;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (isInMusicMode()) {
            MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
            if (shuffleItem != null) {
                SubMenu subMenu = shuffleItem.getSubMenu();
                if (subMenu != null) {
                    MenuItem checkedItem = subMenu.findItem(getPlaylistMode() == Playlist.PlaylistMode.SEQUENTIAL
                            ? R.id.shuffle_mode_off
                            : R.id.shuffle_mode_on);
                    if (checkedItem != null) {
                        checkedItem.setChecked(true);
                    }
                }
            }
            MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
            if (repeatItem != null) {
                SubMenu subMenu = repeatItem.getSubMenu();
                if (subMenu != null) {
                    int checkedId;
                    switch (getRepeatMode()) {
                        case ONE_TRACK:
                            checkedId = R.id.repeat_mode_single;
                            break;
                        case ALL_TRACKS:
                            checkedId = R.id.repeat_mode_all;
                            break;
                        default:
                            checkedId = R.id.repeat_mode_off;
                            break;
                    }
                    MenuItem checkedItem = subMenu.findItem(checkedId);
                    if (checkedItem != null) {
                        checkedItem.setChecked(true);
                    }
                }
            }
        } else if (!isInSoundBoardMode()) {
            if (isInPodcastMode()) {
                MenuItem gotoItem = menu.findItem(R.id.goto_current_track);
                if (gotoItem != null) {
                    boolean visible = false;
                    if (mPlaylist != null && mService != null) {
                        final boolean samePlaylist = mPlaylist.hasSameIds(mService.getPlaylist());
                        int trackNum = mPlaylist.getCurrentTrack();
                        if (samePlaylist && trackNum != -1) {
                            visible = true;
                        }
                    }
                    gotoItem.setVisible(visible);
                }
            }
        } else {
            MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
            if (repeatItem != null) {
                SubMenu subMenu = repeatItem.getSubMenu();
                if (subMenu != null) {
                    int checkedId;
                    switch (getRepeatMode()) {
                        case ONE_TRACK:
                            checkedId = R.id.repeat_mode_single;
                            break;
                        default:
                            checkedId = R.id.repeat_mode_off;
                            break;
                    }
                    MenuItem checkedItem = subMenu.findItem(checkedId);
                    if (checkedItem != null) {
                        checkedItem.setChecked(true);
                    }
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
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
     * Writes to this activity's own private file through getPreferences(int), not the named file
     * of getPreferences(): the first fully visible row, or 0 when none is, plus the player state
     * name and current track. In this class only listIndex is read back, by
     * setListPositionFromPrefs.
     */
    private void saveListPositionToPrefs() {
        if (mLayoutManager != null) {
            // Remember the first fully visible row
            int firstCompletelyVisibleItemPosition = mLayoutManager.findFirstCompletelyVisibleItemPosition();
            // findFirstCompletelyVisibleItemPosition gives -1 for an empty list or when no row is
            // fully visible, so 0 is stored instead.
            final int indexToUse =
                    (firstCompletelyVisibleItemPosition != -1 ? firstCompletelyVisibleItemPosition : 0);

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", indexToUse);

                    if (mPlaylist != null) {
                        editor.putString("playerState", mPlaylist.getPlayerState().name());
                        editor.putInt("currentTrack", mPlaylist.getCurrentTrack());
                    }

                    // Commit the edits
                    editor.commit();
                }
            }
        }
    }

    /**
     * Scrolls the list back to the stored row, defaulting to the top when nothing was stored.
     */
    private void setListPositionFromPrefs() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);

            if (mLayoutManager != null) {
                mLayoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private boolean mOrientationChanging;
    /**
     * True while the track info dialog is open; its OK and cancel handlers clear it. It is saved
     * so the scroll offset is stored and onCreate forces a fresh playlist load after recreation.
     */
    private boolean mShowingTrackInfo;

    /**
     * Created with the activity on the UI thread, so runnables posted from the metadata callbacks
     * run there.
     */
    private final Handler mHandler = new Handler();

    /**
     * Negative positions are ignored. In podcast mode a tap reopens this screen for the episode
     * through AdManager.showInterstitialAndRun; otherwise it plays the track and records a Play
     * event.
     */
    @Override
    public void itemClicked(int pos) {
        if (pos < 0) {
            return;
        }
        if (isInPodcastMode()) {
            // Go to the podcast screen
            Intent intent = new Intent(this, Audio44850.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("TRACK_INDEX", pos);
            Audio44850_PlaylistManager.setPlaylist(mPlaylist);
            final ActivityLauncher activityLauncher = new ActivityLauncher(this, intent);
            AdManager.showInterstitialAndRun(this, activityLauncher);
        } else {
            // Start the track
            playTrack(pos);
            AndromoFirebaseAnalytics.recordEvent(
                    getFirebaseActivityTypeEventName(),
                    "activity_name", getActivityTitleForAnalytics(),
                    "action", "Play"
            );
            AnalyticsUtils.trackUserEvent(ACTIVITY_TYPE,"Play", "Audio44850", null);
        }
    }

    /**
     * Steps OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS and ALL_TRACKS back to OFF, with a matching
     * toast; any other mode leaves the setting unchanged.
     */
    private void cycleRepeatMode() {
        final Playlist.RepeatMode currentRepeatMode = getRepeatMode();
        Playlist.RepeatMode newRepeatMode;
        String message;

        switch (currentRepeatMode) {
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
     * Play hands the current playlist to the service and starts at the playlist's current track,
     * or 0 without a playlist. Prev and next go to the service only when it already holds this
     * playlist; otherwise they just move the playlist's current track and redraw the list, so the
     * next Play starts there. Shuffle toggles with a toast and repeat cycles.
     */
    @Override
    public void onClick(View v) {
        if (v == null) return;
        final int id = v.getId();
        if (id == R.id.play) {
            if (mService != null) {
                // The playlist and player type are set on the bound service directly before
                // startService, so they are in place when the play action is handled.
                mService.setPlaylist(mPlaylist);
                mService.setPlayerType(mPlayerType);
                Intent intent = new Intent(mService.getPlayAction(), null, this, mService.getClass());
                final int trackNum;
                if (mPlaylist != null) {
                    trackNum = mPlaylist.getCurrentTrack();
                } else {
                    trackNum = 0;
                }
                intent.putExtra("org.velreria.app08.extra.TRACK_INDEX", trackNum);
                intent.putExtra("org.velreria.app08.extra.PLAYER_TYPE", mPlayerType);
                startService(intent);

                AndromoFirebaseAnalytics.recordEvent(
                        getFirebaseActivityTypeEventName(),
                        "activity_name", getActivityTitleForAnalytics(),
                        "action", "Play"
                );
                AnalyticsUtils.trackUserEvent(ACTIVITY_TYPE,"Play", "Audio44850", null);
            }
        } else if (id == R.id.pause) {
            if (mService != null) {
                Intent intent = new Intent(mService.getPauseAction(), null, this, mService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (mService != null) {
                Intent intent = new Intent(mService.getStopAction(), null, this, mService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // isSamePlaylist is true only with a non-null service, so mService can be used here.
            if (isSamePlaylist()) {
                Intent intent = new Intent(mService.getRewindAction(), null, this, mService.getClass());
                startService(intent);
            } else {
                if (mPlaylist != null) {
                    mPlaylist.goToPreviousTrack();
                    final RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isSamePlaylist()) {
                Intent intent = new Intent(mService.getSkipAction(), null, this, mService.getClass());
                startService(intent);
            } else {
                if (mPlaylist != null) {
                    mPlaylist.advanceToNextTrack(Playlist.AdvanceType.MANUAL);
                    final RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            Playlist.PlaylistMode playlistMode = getPlaylistMode();
            if (playlistMode == Playlist.PlaylistMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            cycleRepeatMode();
        }
    }

    /**
     * Redraws both indicators from the current modes; called after the service connects and after
     * a new playlist arrives.
     */
    private void initializeIndicators() {
        final Playlist.PlaylistMode playlistMode = getPlaylistMode();
        setShuffleIndicator(playlistMode);

        final Playlist.RepeatMode repeatMode = getRepeatMode();
        setRepeatIndicator(repeatMode);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedState) {
        super.onRestoreInstanceState(savedState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Marks a configuration change in progress; the base class still supplies the retained object.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        mOrientationChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Save UI state changes to the savedInstanceState.
        // This bundle will be passed to onCreate if the process is
        // killed and restarted.
        super.onSaveInstanceState(savedInstanceState);

        // Each key written here is read back in onCreate under the same name. The scroll offset is
        // taken from the live dialog view only while track info is showing.
        if (mGettingTrackInfo != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", mGettingTrackInfo);
        }

        savedInstanceState.putString("LastBad7Html", mLastBad7Html);
        savedInstanceState.putBoolean("ShowingTrackInfo", mShowingTrackInfo);
        if (mShowingTrackInfo && mTrackInfoView != null) {
            View v = mTrackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                mTrackInfoScrollY = v.getScrollY();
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
    protected void onPause() {
        super.onPause();
        // The list position is saved on every pause, so it is available however the screen is
        // left.
        saveListPositionToPrefs();
        mOrientationChanging = false;
    }

    /**
     * A restart refreshes an expandable playlist. An EXPANDED status triggers a new expand and a
     * SAVED status a load of the saved copy. Any other status, such as still busy or an error, is
     * left alone.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // Refresh the expandable playlist when the activity restarts.
        if (mPlaylistIsExpandable) {
            // onRestart runs before onStart registers the receivers again, so the manager's answer
            // to this request is handled by those new receivers.
            final PlaylistManagerStatus status = Audio44850_PlaylistManager.getStatus(this);
            if (status == PlaylistManagerStatus.EXPANDED) {
                expandRemotePlaylistItems();
            } else if (status == PlaylistManagerStatus.SAVED) {
                // Load the saved playlist if it is less than a day old
                final long maxAgeMillisecs = MAX_AGE_MILLISECS;
                loadPlaylist(maxAgeMillisecs);
            }
        }
    }


    /**
     * Adds the banner again once a delayed ad load completes, using the same layout as onCreate.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        final LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.insertBannerAd(this, contentAdLayout, false);
    }

    /**
     * Resets the bar and the elapsed counter to zero while keeping the seek listener in place.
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
     * mBindingToCache is set before bindService and mBoundToCache in the connection callback;
     * bindToAudioCache checks both.
     */
    private boolean mBoundToCache;
    private boolean mBindingToCache;
    private AudioCacheService mAudioCacheService;
    private RefreshAudioCacheTask mRefreshAudioCacheTask;
    private AudioCacheServiceReceiver mAudioCacheServiceReceiver;
    /**
     * Background pass over the playlist that brings each cache entry's flags in line with the
     * files on disk and with the service's play state. It reads mPlaylist, mService and
     * mAudioCacheService from the activity on a worker thread, and returns true if any entry
     * changed, so onPostExecute redraws the list once.
     */
    class RefreshAudioCacheTask extends AsyncTask<Void, Void, Boolean> {
        private static final String TAG = "RefreshAudioCacheTask";

        public RefreshAudioCacheTask() {
            super();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Without both a playlist and a cache service nothing is checked and the result stays
            // false.
            boolean result = false;
            if (mPlaylist != null && mAudioCacheService != null) {
                boolean externalStorageReadable = FileUtils.isExternalStorageReadable();
                boolean externalStorageWriteable = FileUtils.isExternalStorageWriteable();
                if (mService != null) {
                    final boolean samePlaylist = mPlaylist.hasSameIds(mService.getPlaylist());
                    // With a different playlist in the service, no row is treated as current: the
                    // empty item is compared, and the samePlaylist checks below fail anyway.
                    AudioItem currentItem = samePlaylist ? mService.getCurrentItem() : AudioItem.emptyItem();
                    int numItems = mPlaylist.size();

                    // isCancelled is checked per item, so the cancel in onStop stops the pass
                    // between items.
                    for (int i = 0; i < numItems && !isCancelled(); ++i) {
                        AudioItem audioItem = mPlaylist.getItem(i);
                        if (null != audioItem) {
                            final String fromUri = audioItem.getFile();
                            final boolean currentItemSame = audioItem.hasSameFileAs(currentItem);
                            if (mAudioCacheService.containsKey(fromUri)) {
                                CacheItem cacheItem = mAudioCacheService.get(fromUri);
                                // Refresh the cache state of the item
                                if (cacheItem.isCached()) {
                                    // Track is cached - check if it is still there
                                    final String cacheFile = cacheItem.getCacheFile();
                                    // A cached flag is dropped when storage is unreadable or the
                                    // file is gone, for example after the download was deleted
                                    // outside the app.
                                    boolean exists = externalStorageReadable && cacheFileExists(cacheFile);
                                    if (!exists) {
                                        // Unset the cached flag
                                        mAudioCacheService.setIsCached(fromUri, false);
                                        result = true;
                                    }
                                } else if (cacheItem.getStatus() == CacheItem.Status.DOWNLOADED) {
                                    // Track was downloaded - check if it is still there
                                    final String cacheFile = cacheItem.getCacheFile();
                                    // A DOWNLOADED entry becomes cached if its file exists or goes
                                    // back to NONE if it does not; either way the entry changed.
                                    boolean exists = externalStorageReadable && cacheFileExists(cacheFile);
                                    if (exists) {
                                        // Set the cached flag
                                        mAudioCacheService.setIsCached(fromUri, true);
                                    } else {
                                        // Reset the status
                                        mAudioCacheService.setStatus(fromUri, CacheItem.Status.NONE);
                                    }
                                    result = true;
                                }

                                final CacheItem.Status status = cacheItem.getStatus();
                                // Queued downloads restart only with writable storage, and only
                                // for streaming items that are not Shoutcast.
                                if (externalStorageWriteable && status == CacheItem.Status.QUEUED) {
                                    if (audioItem.isStreaming() && !audioItem.getTrackType().isShoutcast()) {
                                        // Restart queued downloads
                                        mAudioCacheService.downloadAndAddToCache(audioItem.getFile(), false, false);
                                    }
                                } else if (status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING) {
                                    // Stale play state for an item that is not the current one
                                    if (!(samePlaylist && currentItemSame)) {
                                        mAudioCacheService.setStatus(fromUri, CacheItem.Status.STOPPED);
                                        result = true;
                                    }
                                }
                            }
                            // The service's current item then gets its live state: STREAMING for a
                            // remote source, PLAYING otherwise, or PAUSED; a stopped service
                            // leaves the entry as is.
                            if (samePlaylist && currentItemSame) {
                                if (mService.isPlaying()) {
                                    mAudioCacheService.setStatus(fromUri, mService.isRemoteDataSource() ? CacheItem.Status.STREAMING : CacheItem.Status.PLAYING);
                                    result = true;
                                } else {
                                    if (mService.isPaused()) {
                                        mAudioCacheService.setStatus(fromUri, CacheItem.Status.PAUSED);
                                        result = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the disk checks run; no play state is changed.
                    int numItems = mPlaylist.size();

                    for (int i = 0; i < numItems && !isCancelled(); ++i) {
                        AudioItem audioItem = mPlaylist.getItem(i);
                        if (null != audioItem) {
                            final String fromUri = audioItem.getFile();
                            if (mAudioCacheService.containsKey(fromUri)) {
                                CacheItem cacheItem = mAudioCacheService.get(fromUri);
                                // Refresh the cache state of the item
                                if (cacheItem.isCached()) {
                                    // Track is cached - check if it is still there
                                    final String cacheFile = cacheItem.getCacheFile();
                                    boolean exists = externalStorageReadable && cacheFileExists(cacheFile);
                                    if (!exists) {
                                        // Unset the cached flag
                                        mAudioCacheService.setIsCached(fromUri, false);
                                        result = true;
                                    }
                                } else if (cacheItem.getStatus() == CacheItem.Status.DOWNLOADED) {
                                    // Track was downloaded - check if it is still there
                                    final String cacheFile = cacheItem.getCacheFile();
                                    boolean exists = externalStorageReadable && cacheFileExists(cacheFile);
                                    if (exists) {
                                        // Set the cached flag
                                        mAudioCacheService.setIsCached(fromUri, true);
                                    } else {
                                        // Reset the status
                                        mAudioCacheService.setStatus(fromUri, CacheItem.Status.NONE);
                                    }
                                    result = true;
                                }
                            }
                        }
                    }
                }
            }
            return new Boolean(result);
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * Runs on the UI thread; a cancelled task never redraws the list.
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

    }


    /**
     * Resolves the name through the cache service's path. A null or empty name, or no bound cache
     * service, counts as missing.
     */
    private boolean cacheFileExists(final String cacheFile) {
        boolean exists = false;
        if (mAudioCacheService != null) {
            if (cacheFile != null && cacheFile.length() > 0) {
                File file = new File(mAudioCacheService.getCacheFilePath(cacheFile));
                exists = (file.exists());
            }
        }
        return exists;
    }

    private boolean isDownloadingOrQueued(String url) {
        boolean result = false;
        if (mAudioCacheService != null) {
            CacheItem.Status status = mAudioCacheService.getStatus(url);
            result = (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING);
        }
        return result;
    }

    /**
     * False without a bound cache service; createContextMenu shows Cancel download only for
     * DOWNLOADING, not for QUEUED.
     */
    private boolean isDownloading(String url) {
        boolean result = false;
        if (mAudioCacheService != null) {
            CacheItem.Status status = mAudioCacheService.getStatus(url);
            result = (status == CacheItem.Status.DOWNLOADING);
        }
        return result;
    }

    /**
     * Download is offered only when the item is not queued, downloading, downloaded or playing.
     * STREAMING is still allowed, so createContextMenu hides download-and-play separately for a
     * streaming item.
     */
    private boolean canDownload(String url) {
        boolean result = false;
        if (mAudioCacheService != null) {
            CacheItem.Status status = mAudioCacheService.getStatus(url);
            result = (status != CacheItem.Status.QUEUED
                    && status != CacheItem.Status.DOWNLOADING
                    && status != CacheItem.Status.DOWNLOADED
                    && status != CacheItem.Status.PLAYING
                    );
        }
        return result;
    }

    /**
     * Stream is offered unless the item is already streaming, downloading, downloaded or playing;
     * a PAUSED or QUEUED item can still be streamed.
     */
    private boolean canStream(String url) {
        boolean result = false;
        if (mAudioCacheService != null) {
            CacheItem.Status status = mAudioCacheService.getStatus(url);
            result = (status != CacheItem.Status.STREAMING
                    && status != CacheItem.Status.DOWNLOADING
                    && status != CacheItem.Status.DOWNLOADED
                    && status != CacheItem.Status.PLAYING
                    );
        }
        return result;
    }

    /**
     * Builds a PLAY intent for AudioService that carries the track index, player type, playlist
     * ID, the manager's prefix and an optional title. It also carries a PendingIntent for
     * reloading the playlist file with a maximum age of 0. getPendingLoadAndPlayIntent wraps the
     * result for download-and-play.
     */
    static Intent getLoadAndPlayServiceIntent(Context context, Playlist playlist, final int playerType, final int currentTrack, final String trackTitle) {
        Intent playIntent = new Intent("org.velreria.app08.audio.action.PLAY", null, context, AudioService.class);
        playIntent.putExtra("org.velreria.app08.extra.TRACK_INDEX", currentTrack);
        playIntent.putExtra("org.velreria.app08.extra.PLAYER_TYPE", playerType);
        if (playlist != null) {
            playIntent.putExtra("org.velreria.app08.extra.PLAYLIST_ID", playlist.getPlaylistId());
        }

        playIntent.putExtra("org.velreria.app08.extra.PLAYLIST_MANAGER_PREFIX", Audio44850_PlaylistManager.getPlaylistManagerPrefix());

        if (trackTitle != null && !trackTitle.isEmpty()) {
            playIntent.putExtra("org.velreria.app08.extra.TITLE", trackTitle);
        }

        // Lets the service load the playlist when it needs it
        Intent loadPlaylistIntent = Audio44850_PlaylistManager.getLoadIntent(context, "Audio44850_playlist.json", 0L);
        if (loadPlaylistIntent != null) {
            // A fresh request code keeps this PendingIntent from matching an earlier one for an
            // equal intent. With flags 0 a matching PendingIntent would be returned with its old
            // extras.
            PendingIntent pendingLoadIntent = PendingIntent.getService(context, RequestCode.getNext(), loadPlaylistIntent, 0);
            playIntent.putExtra("org.velreria.app08.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);
        }
        return playIntent;
    }

    /**
     * The caller picks the request code and flags; onContextItemSelected passes a new code and 0.
     */
    static PendingIntent getPendingLoadAndPlayIntent(Context context, Playlist playlist, final int playerType, final int currentTrack, final String trackTitle, int requestCode, int flags) {
        PendingIntent result = null;
        Intent serviceIntent = getLoadAndPlayServiceIntent(context, playlist, playerType, currentTrack, trackTitle);

        if (serviceIntent != null) {
            result = PendingIntent.getService(context, requestCode, serviceIntent, flags);
        }

        return result;
    }

    /**
     * Both branches give this class; the podcast branch resolves it by name and falls back to the
     * class literal if the lookup throws.
     */
    private Class<?> getPlayActivityClass() {
        if (isInPodcastMode()) {
            try {
                return Class.forName("org.velreria.app08.Audio44850");
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
                return Audio44850.class;
            }
        }
        return Audio44850.class;
    }

    /**
     * Address whose SevenTask reported ERROR_NO_SEVEN_HTML or ERROR_BAD_SPEC; canTry7Html skips
     * further attempts on that address. Volatile so a write from the task's callback is seen by
     * the UI thread, and it is also saved in the bundle.
     */
    private volatile String mLastBad7Html;

    /**
     * Text for the track info dialog, set before showDialog and read in onPrepareDialog; a null or
     * empty value hides that section, and all of these are saved across recreation.
     */
    private String mTrackInfoTitle;
    private String mTrackInfoAlbum;
    private String mTrackInfoArtist;
    private String mTrackInfoYear;
    private String mTrackInfoShoutcast;
    private String mTrackInfoDescription;
    private int mTrackInfoScrollY;

    /**
     * Clears the fetch state at once, then posts the dialog change through mHandler so it runs on
     * the UI thread. The analytics label tells whether the address is still eligible for another
     * attempt.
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
                    AnalyticsUtils.trackAndromoEvent("Audio", "Show Track Info", canTry7Html(audioItem.getFile()) ? "Valid 7.html" : "Invalid 7.html", null);
                }
            });
        }
    }


    /**
     * For a non-empty result the title gets the song title added after a blank line, and the
     * Shoutcast section lists online status, current and unique listeners, peak, maximum and
     * bitrate, one per line. An empty result shows only the item's title. Artist, album and year
     * are cleared on both paths, and the description comes from the item.
     */
    private void setTrackInfoFromSevenData(AudioItem audioItem, SevenData sevenData) {
        if (sevenData != null && sevenData != SevenData.emptyItem()) {
            final String newline = System.getProperty("line.separator");
            String text;
            if (sevenData.getSongTitle().length() > 0) {
                text = audioItem.getTitle() + newline + newline + sevenData.getSongTitle();
            } else {
                text = audioItem.getTitle();
            }
            mTrackInfoTitle = text;
            // Any non-zero stream status is shown as online.
            String status = getString(sevenData.getStreamStatus() != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
            text =
                    status + newline +
                    getString(R.string.metadata_current_listeners, sevenData.getCurrentListeners(), sevenData.getUniqueListeners()) + newline +
                    getString(R.string.metadata_peak_listeners, sevenData.getPeakListeners()) + newline +
                    getString(R.string.metadata_max_listeners, sevenData.getMaxListeners()) + newline +
                    getString(R.string.metadata_bitrate, sevenData.getBitrate());
            mTrackInfoShoutcast = text;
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
     * Chooses the metadata source by item type. Shoutcast items use SevenTask unless their address
     * failed before, in which case the dialog shows at once with empty data. Other items read
     * embedded tags: assets through a file descriptor opened from the playlist folder, everything
     * else by file address. Each successful path fills the mTrackInfo fields and shows
     * DIALOG_TRACK_INFO; a null item only removes the spinner and shows an error toast.
     */
    private void getTrackInfo(final AudioItem audioItem) {
        if (audioItem != null) {
            if (audioItem.getTrackType().isShoutcast()) {
                // Process shoutcast separately from the regular audio files
                if (canTry7Html(audioItem.getFile())) {
                    mGettingTrackInfo = audioItem;
                    SevenTask.Listener sevenTaskListener =
                            new SevenTask.Listener() {
                                @Override
                                public void onCompleted(final SevenData sevenData) {
                                    showShoutcastTrackInfo(audioItem, sevenData);
                                }

                                // Only the two spec errors mark the address as bad; any other
                                // error leaves it eligible for another attempt.
                                @Override
                                public void onError(String htmlUrl, int errorNumber) {
                                    if (errorNumber == SevenTask.ERROR_NO_SEVEN_HTML || errorNumber == SevenTask.ERROR_BAD_SPEC) {
                                        mLastBad7Html = htmlUrl;
                                    }
                                }
                            };
                    SevenTask sevenTask = new SevenTask(sevenTaskListener);
                    mTrackInfoMetadataTask = sevenTask;
                    sevenTask.execute(audioItem.getFile());
                } else {
                    showShoutcastTrackInfo(audioItem, SevenData.emptyItem());
                }
            } else {
                mGettingTrackInfo = audioItem;
                MediaMetadataTaskCompletedListener metadataTaskCompletedListener =
                        new MediaMetadataTaskCompletedListener() {
                            @Override
                            public void onCompleted(final MediaMetadata mmd) {
                                // A null metadata result still opens the dialog, with only the
                                // title and description filled.
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                                mGettingTrackInfo = null;

                                mTrackInfoTitle = audioItem.getTitle();
                                if (mmd != null) {
                                    mTrackInfoArtist = mmd.getArtist();
                                    mTrackInfoAlbum = mmd.getAlbum();
                                    mTrackInfoYear = mmd.getYear();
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

                // Asset files are named relative to the playlist folder; for example, file "a.mp3"
                // opens as "Audio44850/playlist_360840_57219_44850/a.mp3".
                if (audioItem.isAsset()) {
                    AssetMediaMetadataTask assetTask = new AssetMediaMetadataTask(metadataTaskCompletedListener);
                    mTrackInfoMetadataTask = assetTask;
                    try {
                        AssetFileDescriptor afd = null;
                        String audioItemFilename = audioItem.getFile();
                        // Asset files live in the playlist's folder
                        String fullFilename = audioItemFilename;
                        String folder = mPlaylist.getFolder();
                        if (folder != null && !"".equals(folder)) {
                            String separator = "/";
                            fullFilename = folder + separator + fullFilename;
                        }
                        afd = getAssets().openFd(fullFilename);
                        assetTask.execute(afd);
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
                                    AnalyticsUtils.trackAndromoEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)", null);
                                }
                            });
                        }
                    }
                } else {
                    MediaMetadataTask mediaTask = new MediaMetadataTask(metadataTaskCompletedListener);
                    mTrackInfoMetadataTask = mediaTask;
                    mediaTask.execute(audioItem.getFile());
                }
            }
        } else {
            // A null item has nothing to show, so the spinner is removed and a toast is shown
            // instead of the dialog.
            if (mHandler != null) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                        Toast.makeText(Audio44850.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                    }
                });
            }
            AnalyticsUtils.trackAndromoEvent("Audio", "Show Track Info", "Error (AudioItem null)", null);
        }
    }

    /**
     * Inflated in onCreateDialog; onPrepareDialog fills it each time the dialog is shown, and
     * onSaveInstanceState reads its scroll offset.
     */
    private View mTrackInfoView;
    /**
     * Runs each time a managed dialog is shown. For track info it fills each section and hides the
     * heading, divider and text of empty fields, then restores the scroll offset. For the progress
     * dialog it starts the fetch, which is the only call to getTrackInfo in this class.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                if (mShowingTrackInfo && mTrackInfoView != null) {
                    TextView view;

                    view = (TextView) mTrackInfoView.findViewById(R.id.title_text);
                    if (view != null) {
                        if (mTrackInfoTitle == null || mTrackInfoTitle.length() == 0) {
                            view.setText(getString(R.string.track_has_no_title));
                        } else {
                            view.setText(mTrackInfoTitle);
                        }
                    }

                    View heading = mTrackInfoView.findViewById(R.id.artist_heading);
                    View line = mTrackInfoView.findViewById(R.id.artist_line);
                    TextView text = (TextView) mTrackInfoView.findViewById(R.id.artist_text);
                    if (mTrackInfoArtist != null && mTrackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(mTrackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = mTrackInfoView.findViewById(R.id.album_heading);
                    line = mTrackInfoView.findViewById(R.id.album_line);
                    text = (TextView) mTrackInfoView.findViewById(R.id.album_text);
                    if (mTrackInfoAlbum != null && mTrackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(mTrackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = mTrackInfoView.findViewById(R.id.year_heading);
                    line = mTrackInfoView.findViewById(R.id.year_line);
                    text = (TextView) mTrackInfoView.findViewById(R.id.year_text);
                    if (mTrackInfoYear != null && mTrackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(mTrackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = mTrackInfoView.findViewById(R.id.shoutcast_heading);
                    line = mTrackInfoView.findViewById(R.id.shoutcast_line);
                    text = (TextView) mTrackInfoView.findViewById(R.id.shoutcast_text);
                    if (mTrackInfoShoutcast != null && mTrackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(mTrackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = mTrackInfoView.findViewById(R.id.description_heading);
                    line = mTrackInfoView.findViewById(R.id.description_line);
                    text = (TextView) mTrackInfoView.findViewById(R.id.description_text);
                    if (mTrackInfoDescription != null && mTrackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(mTrackInfoDescription);
                            text.setVisibility(View.VISIBLE);
                            final ScrollView scrollview = (ScrollView) mTrackInfoView.findViewById(R.id.scrollview);
                            if (scrollview != null) {
                                // Posted so the scroll happens after the new text has been laid
                                // out.
                                scrollview.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollview.scrollTo(0, mTrackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case DIALOG_GETTING_TRACK_INFO:
                // Start fetching the track info for the progress dialog
                getTrackInfo(mGettingTrackInfo);
                break;
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater li = LayoutInflater.from(this);
                mTrackInfoView = li.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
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
     * Builds the long-press menu for row id, with the action as group and the row as item ID; an
     * invalid row gets no entries. Audio mode adds Track info. Podcast mode adds download, cancel,
     * stream, play, pause, stop, rewind and delete entries depending on cache status and whether
     * the row is the service's current track. Other modes add only the enabled ringtone kinds and
     * share.
     */
    @Override
    public void createContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo, int id) {
        if (mPlaylist != null && mPlaylist.isValidTrack(id)) {
            AudioItem audioItem = mPlaylist.getItem(id);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.getTitle());
                if (isInAudioMode()) {
                    menu.add(ID_CONTEXT_MENU_TRACK_INFO, id, Menu.NONE, R.string.audio_context_menu_track_info);
                }
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (isInPodcastMode()) {
                if (mAudioCacheService != null) {
                    // Streamable, non-Shoutcast items that are not cached get the download and
                    // stream set; everything else gets the play set in the else branch.
                    if (audioItem != null && audioItem.isStreaming() && !audioItem.isShoutcast() && !mAudioCacheService.isCached(audioItem.getFile())) {
                        // Streamed item that has not been downloaded yet
                        if (mDownloadEnabled) {
                            if (canDownload(audioItem.getFile())) {
                                if (mAudioCacheService.getStatus(audioItem.getFile()) != CacheItem.Status.STREAMING) {
                                    menu.add(ID_CONTEXT_MENU_DOWNLOAD_AND_PLAY, id, Menu.NONE, R.string.audio_context_menu_download_and_play);
                                }
                                menu.add(ID_CONTEXT_MENU_DOWNLOAD, id, Menu.NONE, R.string.audio_context_menu_download);
                            }
                        }
                        if (isDownloading(audioItem.getFile())) {
                            menu.add(ID_CONTEXT_MENU_CANCEL_DOWNLOAD, id, Menu.NONE, R.string.audio_context_menu_cancel_download);
                        }

                        if (canStream(audioItem.getFile())) {
                            menu.add(ID_CONTEXT_MENU_STREAM, id, Menu.NONE, R.string.audio_context_menu_stream);
                        }

                        // A row is current only if the service holds this same playlist and the
                        // row is that playlist's current track.
                        final boolean isSamePlaylist = (mService != null) && mPlaylist.hasSameIds(mService.getPlaylist());
                        final boolean isCurrentTrack = isSamePlaylist && mPlaylist.isCurrentTrack(id);

                        if (isCurrentTrack && mService.isPlaying()) {
                            // Show Pause option if we're playing this item
                            menu.add(ID_CONTEXT_MENU_PAUSE, id, Menu.NONE, R.string.audio_context_menu_pause);
                        }
                        // Rewind appears only past the start: the live position for the current
                        // track, otherwise the offset saved in the cache.
                        if (isCurrentTrack && (mService.isPlaying() || mService.isPaused())) {
                            // Show Stop option
                            menu.add(ID_CONTEXT_MENU_STOP, id, Menu.NONE, R.string.audio_context_menu_stop);

                            // If the track is not at the beginning, add a Rewind option
                            if (mService != null && mService.getCurrentPosition() > 0) {
                                menu.add(ID_CONTEXT_MENU_REWIND, id, Menu.NONE, R.string.audio_context_menu_rewind);
                            }
                        } else if (mAudioCacheService.getSeek(audioItem.getFile()) > 0) {
                            menu.add(ID_CONTEXT_MENU_REWIND, id, Menu.NONE, R.string.audio_context_menu_rewind);
                        }
                    } else {
                        final boolean isSamePlaylist = (mService != null) && mPlaylist.hasSameIds(mService.getPlaylist());
                        final boolean isCurrentTrack = isSamePlaylist && mPlaylist.isCurrentTrack(id);
                        final AudioService.State playerState = mPlaylist.getPlayerState();

                        // Play is offered unless this row is the one that is playing right now.
                        if (!isCurrentTrack || playerState != AudioService.State.Playing) {
                            menu.add(ID_CONTEXT_MENU_PLAY, id, Menu.NONE, R.string.audio_context_menu_play);
                        }
                        if (isCurrentTrack) {
                            if (playerState == AudioService.State.Playing || playerState == AudioService.State.Preparing) {
                                menu.add(ID_CONTEXT_MENU_PAUSE, id, Menu.NONE, R.string.audio_context_menu_pause);
                            }
                            if (playerState != AudioService.State.Stopped) {
                                menu.add(ID_CONTEXT_MENU_STOP, id, Menu.NONE, R.string.audio_context_menu_stop);
                            }
                            if (mService != null && mService.getCurrentPosition() > 0) {
                                menu.add(ID_CONTEXT_MENU_REWIND, id, Menu.NONE, R.string.audio_context_menu_rewind);
                            }
                        } else if (mAudioCacheService.getSeek(audioItem.getFile()) > 0) {
                            menu.add(ID_CONTEXT_MENU_REWIND, id, Menu.NONE, R.string.audio_context_menu_rewind);
                        }
                        if (audioItem != null && mAudioCacheService.isCached(audioItem.getFile())) {
                            menu.add(ID_CONTEXT_MENU_DELETE, id, Menu.NONE, R.string.audio_context_menu_delete);
                        }
                    }
                }

                if (bContextShareEnabled) {
                    menu.add(ID_CONTEXT_MENU_SHARE, id, Menu.NONE, R.string.audio_context_menu_share);
                }
            } else {
                // The ringtone entry additionally requires telephony, matching the check in
                // setAsRingtone.
                if (bContextRingtoneEnabled && isPhone()) {
                    menu.add(ID_CONTEXT_MENU_RINGTONE, id, Menu.NONE, R.string.audio_context_menu_ringtone);
                }
                if (bContextNotificationSoundEnabled) {
                    menu.add(ID_CONTEXT_MENU_NOTIFICATION_SOUND, id, Menu.NONE, R.string.audio_context_menu_notification_sound);
                }
                if (bContextAlarmSoundEnabled) {
                    menu.add(ID_CONTEXT_MENU_ALARM_SOUND, id, Menu.NONE, R.string.audio_context_menu_alarm_sound);
                }
                if (bContextShareEnabled) {
                    menu.add(ID_CONTEXT_MENU_SHARE, id, Menu.NONE, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * False for null or for the one address that failed last; only one bad address is remembered,
     * so a failure on another item makes this one eligible again.
     */
    private boolean canTry7Html(String url) {
        return url != null && !url.equals(mLastBad7Html);
    }

    /**
     * Sets the playlist's current track, then takes the row's item from the adapter. With an item
     * and a service it hands over the playlist, player type and cache use, adds the saved seek
     * offset in podcast mode, and starts the PLAY action. It then binds with the same intent if
     * not yet bound, or reattaches the seek bar.
     */
    private void playTrack(final int position) {
        if (mPlaylist != null) {
            mPlaylist.setCurrentTrack(position);
        }

        final AudioItem audioItem;
        if (isInPodcastMode()) {
            PodcastAdapter adapter = (PodcastAdapter)mRecyclerView.getAdapter();
            audioItem = ((adapter == null) ? null : (AudioItem) adapter.getItem(position));
        } else {
            AudioAdapter adapter = (AudioAdapter) mRecyclerView.getAdapter();
            audioItem = (adapter == null) ? null : (AudioItem) adapter.getItem(position);
        }
        if (audioItem != null && mService != null) {
            mService.setPlaylist(mPlaylist);
            mService.setPlayerType(mPlayerType);
            mService.setUseAudioCache(isInPodcastMode());
            Intent intent = new Intent(mService.getPlayAction(), null, this, mService.getClass());
            intent.putExtra("org.velreria.app08.extra.TRACK_INDEX", position);
            if (isInPodcastMode() && mAudioCacheService != null) {
                int seekTo = mAudioCacheService.getSeek(audioItem.getFile());
                // Only a non-negative saved offset is sent with the request.
                if (seekTo >= 0) {
                    intent.putExtra("org.velreria.app08.extra.SEEK_TO", seekTo);
                }
            }
            startService(intent);

            // Forces setStatusText to look up the title view again for the new track.
            mTitle = null;
            if (!mBound) {
                mBinding = true;
                // The connection callback attaches the seek bar once the bind completes.
                bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
            } else {
                attachSeekBar();
            }
        }
    }


    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int id = item.getItemId();
        if (id != -1) {
            switch (item.getGroupId()) {
                case ID_CONTEXT_MENU_RINGTONE:
                    if (bContextRingtoneEnabled) {
                        // Write-settings access is checked first; without it the user is sent to
                        // the system settings screen and the operation resumes in
                        // onActivityResult.
                        if (canModifySystemSettings()) {
                            requestWriteExternalStoragePermission(REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE, id);
                        } else {
                            askToModifySystemSettings(REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE, id);
                        }
                    }
                    return true;
                case ID_CONTEXT_MENU_NOTIFICATION_SOUND:
                    if (bContextNotificationSoundEnabled) {
                        if (canModifySystemSettings()) {
                            requestWriteExternalStoragePermission(REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION, id);
                        } else {
                            askToModifySystemSettings(REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION, id);
                        }
                    }
                    return true;
                case ID_CONTEXT_MENU_ALARM_SOUND:
                    if (bContextAlarmSoundEnabled) {
                        if (canModifySystemSettings()) {
                            requestWriteExternalStoragePermission(REQUEST_WRITE_EXTERNAL_STORAGE_ALARM, id);
                        } else {
                            askToModifySystemSettings(REQUEST_WRITE_EXTERNAL_STORAGE_ALARM, id);
                        }
                    }
                    return true;
                case ID_CONTEXT_MENU_SHARE:
                    if (bContextShareEnabled) {
                        Intent sendIntent = createShareIntent(id);
                        if (sendIntent != null) {
                            startActivity(sendIntent);
                            return true;
                        }
                    }
                    return true;

                // Stores the item and shows the spinner dialog; onPrepareDialog then starts the
                // fetch.
                case ID_CONTEXT_MENU_TRACK_INFO:
                    if (mPlaylist != null) {
                        AudioItem audioItem = mPlaylist.getItem(id);
                        if (audioItem != null) {
                            boolean isShoutcast = audioItem.getTrackType().isShoutcast();
                            mGettingTrackInfo = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    return true;

                // Only streaming, non-Shoutcast items are downloaded. A PendingIntent for playing
                // this row is handed to the cache together with the download, directly when the
                // cache service is bound, otherwise as a DOWNLOAD intent with AUTOPLAY set.
                case ID_CONTEXT_MENU_DOWNLOAD_AND_PLAY:
                    if (mPlaylist != null) {
                        AudioItem audioItem = mPlaylist.getItem(id);
                        if (audioItem != null && audioItem.isStreaming() && !audioItem.getTrackType().isShoutcast()) {
                            final int requestCode = RequestCode.getNext();
                            final int flags = 0;
                            PendingIntent pendingAutoplayIntent = getPendingLoadAndPlayIntent(this, mPlaylist, mPlayerType, id, audioItem.getTitle(), requestCode, flags);
                            if (pendingAutoplayIntent != null) {
                                if (mAudioCacheService != null) {
                                    mAudioCacheService.downloadAndAddToCache(audioItem.getFile(), false, true, pendingAutoplayIntent);
                                } else {
                                    Intent intent = new Intent("org.velreria.app08.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    intent.putExtra("org.velreria.app08.extra.FROM_URI", audioItem.getFile());
                                    intent.putExtra("org.velreria.app08.extra.AUTOPLAY", true);
                                    intent.putExtra("org.velreria.app08.extra.AUTOPLAY_INTENT", pendingAutoplayIntent);
                                    startService(intent);
                                }

                                AndromoFirebaseAnalytics.recordEvent(
                                        getFirebaseActivityTypeEventName(),
                                        "activity_name", getActivityTitleForAnalytics(),
                                        "action", "Play"
                                );
                                AnalyticsUtils.trackUserEvent(ACTIVITY_TYPE,"Play", "Audio44850", null);
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    return true;

                // Same download path as above without a play request; the AUTOPLAY extra is false.
                case ID_CONTEXT_MENU_DOWNLOAD: {
                    if (mPlaylist != null) {
                        AudioItem audioItem = mPlaylist.getItem(id);
                        if (audioItem != null && audioItem.isStreaming() && !audioItem.getTrackType().isShoutcast()) {
                            if (mAudioCacheService != null) {
                                mAudioCacheService.downloadAndAddToCache(audioItem.getFile(), false, false);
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
                    return true;
                }

                // Cancelling needs the bound cache service; without it nothing happens.
                case ID_CONTEXT_MENU_CANCEL_DOWNLOAD:
                    if (mPlaylist != null && mAudioCacheService != null) {
                        AudioItem audioItem = mPlaylist.getItem(id);
                        if (audioItem != null) {
                            mAudioCacheService.cancelDownload(audioItem.getFile());
                            return true;
                        }
                    }
                    return true;

                // Stream and play share one path, because playTrack decides between cache and
                // network from the mode.
                case ID_CONTEXT_MENU_STREAM:
                case ID_CONTEXT_MENU_PLAY:
                    playTrack(id);

                    AndromoFirebaseAnalytics.recordEvent(
                            getFirebaseActivityTypeEventName(),
                            "activity_name", getActivityTitleForAnalytics(),
                            "action", "Play"
                    );
                    AnalyticsUtils.trackUserEvent(ACTIVITY_TYPE,"Play", "Audio44850", null);
                    return true;

                // Pause and stop act only on the row that is the service's current track in this
                // same playlist.
                case ID_CONTEXT_MENU_PAUSE:
                    if (mService != null && mPlaylist != null) {
                        final boolean isSamePlaylist = mPlaylist.hasSameIds(mService.getPlaylist());
                        final boolean isCurrentTrack = isSamePlaylist && mPlaylist.isCurrentTrack(id);
                        if (isCurrentTrack) {
                            mService.setPlayerType(mPlayerType);
                            mService.setUseAudioCache(isInPodcastMode());
                            Intent intent = new Intent(mService.getPauseAction(), null, this, mService.getClass());
                            startService(intent);
                            return true;
                        }
                    }
                    return true;

                case ID_CONTEXT_MENU_STOP:
                    if (mService != null && mPlaylist != null) {
                        final boolean isSamePlaylist = mPlaylist.hasSameIds(mService.getPlaylist());
                        final boolean isCurrentTrack = isSamePlaylist && mPlaylist.isCurrentTrack(id);
                        if (isCurrentTrack) {
                            mService.setPlayerType(mPlayerType);
                            mService.setUseAudioCache(isInPodcastMode());
                            Intent intent = new Intent(mService.getStopAction(), null, this, mService.getClass());
                            startService(intent);
                            return true;
                        }
                    }
                    return true;

                // For the current track the service seeks to 0 and the saved offset is reset; for
                // any other row only the saved offset is reset, which needs the cache service. The
                // list is then redrawn.
                case ID_CONTEXT_MENU_REWIND: {
                    if (mService != null && mPlaylist != null) {
                        final boolean isSamePlaylist = mPlaylist.hasSameIds(mService.getPlaylist());
                        final boolean isCurrentTrack = isSamePlaylist && mPlaylist.isCurrentTrack(id);
                        boolean itemChanged = false;
                        if (isCurrentTrack) {
                            mService.setPlayerType(mPlayerType);
                            mService.setUseAudioCache(isInPodcastMode());
                            mService.seekTo(0);
                            if (mAudioCacheService != null) {
                                mAudioCacheService.setSeek(mPlaylist.getFile(id), 0);
                            }
                            itemChanged = true;
                        } else if (mAudioCacheService != null) {
                            mAudioCacheService.setSeek(mPlaylist.getFile(id), 0);
                            itemChanged = true;
                        }
                        if (itemChanged) {
                            final RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    return true;
                }

                // A bound cache service deletes directly; otherwise the request goes out as a
                // DELETE intent to the cache service.
                case ID_CONTEXT_MENU_DELETE:
                    if (mPlaylist != null) {
                        AudioItem audioItem = mPlaylist.getItem(id);
                        if (audioItem != null) {
                            if (mAudioCacheService != null) {
                                mAudioCacheService.deleteAndRemoveFromCache(audioItem.getFile());
                                return true;
                            } else {
                                Intent intent = new Intent("org.velreria.app08.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("org.velreria.app08.extra.FROM_URI", audioItem.getFile());
                                startService(intent);
                                return true;
                            }
                        }
                    }
                    return true;

                default:
                    return super.onContextItemSelected(item);
            }
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Binds with a START intent carrying the player type; BIND_AUTO_CREATE creates the service
     * when needed, and the two flags stop a second bind while one is pending or done.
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
     * Unbinds after a completed bind or while one is pending. Both flags are cleared so the next
     * onStart binds again.
     */
    private void unbindFromAudioService() {
        if (mBound || mBinding) {
            unbindService(mConnection);
            mBound = false;
            mBinding = false;
        }
    }

    /**
     * Stops blinking and makes the counter visible, since blinking can stop on the invisible
     * phase.
     */
    private void stopTimeBlink() {
        if (mBlinker != null && mTimeCurrent != null) {
            mBlinker.stop();
            mTimeCurrent.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Blink runs this toggle at the interval given to its constructor, alternating the elapsed
     * time between visible and invisible while playback is paused.
     */
    private boolean blinkOn = false;
    private Blink mBlinker = new Blink(500, new Runnable() {
        @Override
        public void run() {
            if (mTimeCurrent != null) {
                mTimeCurrent.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });
    private void startTimeBlink() {
        if (mBlinker != null) {
            mBlinker.start();
        }
    }

    /**
     * Radio-mode version of attachSeekBar: there is no seek bar, so only the status, elapsed time
     * and play/pause buttons are updated, and the per-second loop starts while playing.
     */
    private void attachCurrentTime() {
        if (isInRadioMode()) {
            if (mService != null && isSamePlaylist()) {
                if (mService.isAlive()) {
                    if (mTitle == null) {
                        setStatusText(mService.getNowPlayingText());
                    }
                    int position = mService.getCurrentPosition();

                    if (position != -1) {
                        String counterString = formatCounterString(position);
                        setTimeCurrent(counterString);
                    } else {
                        setTimeCurrent(INITIAL_COUNTER_STRING);
                    }

                    if (mService.isPlaying() && mTimeCurrent != null) {
                        // Keep the task running for more updates
                        mTimeCurrent.postDelayed(onEverySecond, 1000);
                    }
                } else {
                    setTimeCurrent(INITIAL_COUNTER_STRING);
                }
                final boolean isPlaying = isSamePlaylist() && (mService != null) && mService.isPlaying();
                updatePlayPauseMediaButtons(isPlaying);
            }
        }
    }

    /**
     * Both time setters find their view lazily and do nothing if the layout has no such view.
     */
    private void setTimeCurrent(String s) {
        if (mTimeCurrent == null) {
            mTimeCurrent = (TextView) findViewById(R.id.time_current);
        }
        if (mTimeCurrent != null) {
            mTimeCurrent.setText(s);
        }
    }

    private void setTimeTotal(String s) {
        if (mTimeTotal == null) {
            mTimeTotal = (TextView) findViewById(R.id.time_total);
        }
        if (mTimeTotal != null) {
            mTimeTotal.setText(s);
        }
    }

    /**
     * True only when the service exists and its playlist has the same IDs as mPlaylist; most
     * service-driven UI updates check this so a different playlist's playback does not show here.
     */
    private boolean isSamePlaylist() {
        return ((mService != null) && (mPlaylist != null) && mPlaylist.hasSameIds(mService.getPlaylist()));
    }

    /**
     * Synchronises the controls with the service. Without a service, or with a different playlist
     * in it, everything resets: bar disabled at 0, both times 0:00, status no_track, play button
     * shown. Otherwise the bar's maximum becomes the duration, the position and total are copied,
     * the status is refreshed if missing or still no_track, the per-second loop starts while
     * playing, and user drags seek the service.
     */
    private void attachSeekBar() {

        mSeekBar = (SeekBar)findViewById(R.id.seekbar);

        if (mSeekBar != null) {
            if (mService == null || !isSamePlaylist()) {
                mSeekBar.setEnabled(false);
                mSeekBar.setProgress(0);
                updatePlayPauseMediaButtons(false);
                setTimeCurrent(INITIAL_COUNTER_STRING);
                setTimeTotal(INITIAL_COUNTER_STRING);
                setStatusText(getString(R.string.no_track));
                stopTimeBlink();

                final RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                mSeekBar.setEnabled(true);
                final boolean isAlive = mService.isAlive();
                if (isAlive) {
                    mSeekBar.setMax(mService.getDuration());
                    // Keeps a title that is already showing, replacing only a missing text or the
                    // no_track placeholder.
                    if (mTitle == null || mStatusText == null || mStatusText.equals(getString(R.string.no_track))) {
                        setStatusText(mService.getNowPlayingText());
                    }

                    int position = mService.getCurrentPosition();

                    if (position != -1) {
                        mSeekBar.setProgress(position);
                        setTimeCurrent(formatCounterString(position));
                    } else {
                        mSeekBar.setProgress(0);
                        setTimeCurrent(INITIAL_COUNTER_STRING);
                    }

                    position = mService.getDuration();
                    if (position != -1) {
                        setTimeTotal(formatCounterString(position));
                    } else {
                        setTimeTotal(INITIAL_COUNTER_STRING);
                    }

                    if (mService.isPlaying()) {
                        // Keep the task running for more updates
                        mSeekBar.postDelayed(onEverySecond, 1000);
                    }
                } else {
                    // Reset the slider
                    mSeekBar.setProgress(0);
                }
                // Only drags by the user seek; setProgress calls from the loop and broadcasts
                // arrive with fromUser false and are ignored.
                mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (mService != null) {
                                if (isSamePlaylist()) {
                                    mService.seekTo(progress);
                                }
                                setTimeCurrent(formatCounterString(progress));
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
                final boolean isPlaying = isSamePlaylist() && (mService != null) && mService.isPlaying();
                updatePlayPauseMediaButtons(isPlaying);
            }
        }
    }

    /**
     * For example, "Audio" becomes "audio_event".
     */
    private String getFirebaseActivityTypeEventName() {
        return ACTIVITY_TYPE.toLowerCase() + "_event";
    }

    /**
     * Class for interacting with the main interface of the service.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        private static final String TAG = "AudioServiceConnection";
        // Takes the service from the local binder, refreshes the controls, and starts blinking if
        // the service is paused on this playlist. It then reconciles the playlists: an empty
        // service playlist receives mPlaylist, and a service playlist with the same playlist ID
        // replaces mPlaylist and the adapter's list, so the screen shows the service's live state.
        // Last, any pending autoplay runs and the indicators are redrawn.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The service runs in our own process, so the binder gives direct access to it.
            LocalBinder binder = (LocalBinder) service;
            mService = (AudioService) binder.getService();
            mBound = true;
            attachSeekBar();
            if (isInRadioMode()){
                attachCurrentTime();
            }

            if (mService != null && isSamePlaylist() && mService.getState() == AudioService.State.Paused) {
                startTimeBlink();
            }

            // Update the playlist
            if (mPlaylist != null && mService != null) {
                final Playlist servicePlaylist = mService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    mService.setPlaylist(mPlaylist);
                    mService.setPlayerType(mPlayerType);
                    mService.setUseAudioCache(isInPodcastMode());
                } else if (mPlaylist.hasSamePlaylistId(servicePlaylist)) {
                    mPlaylist = servicePlaylist;
                    mService.setPlayerType(mPlayerType);
                    mService.setUseAudioCache(isInPodcastMode());
                    if (isInPodcastMode()) {
                        PodcastAdapter adapter = (PodcastAdapter)mRecyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    } else {
                        AudioAdapter adapter = (AudioAdapter)mRecyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                if (isInPodcastMode()) {
                    // Update the indicators in the podcast track list
                    refreshAudioCache();
                }
                // The requested track plays only if the service is stopped, or paused on another
                // playlist; the request is cleared either way.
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

        // Only mBound is cleared; mService keeps its last value until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName className) {
            mBound = false;
        }
    };

    /**
     * Class for interacting with the main interface of the cache service.
     */
    private ServiceConnection mAudioCacheConnection = new ServiceConnection() {
        private static final String TAG = "AudioCacheConnection";

        // Points the cache at its current map file and merges the old one, then in podcast mode
        // lets the service use the cache when it holds this playlist, gives the adapter the cache
        // and starts a cache refresh.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The service runs in our own process, so the binder gives direct access to it.
            LocalBinder binder = (LocalBinder) service;
            mAudioCacheService = (AudioCacheService) binder.getService();
            mBoundToCache = true;

            // Make sure the cache is up-to-date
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

                // Refresh the display with the cache state
                refreshAudioCache();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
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
     * Starts the cache service before binding, so it keeps running after unbind; BIND_IMPORTANT
     * raises its priority while bound. When already bound it only repeats the map file setup.
     */
    private void bindToAudioCache() {
        if (!mBoundToCache && !mBindingToCache) {
            mBindingToCache = true;
            // Get the audio cache and start it
            Intent cacheIntent = new Intent("org.velreria.app08.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(cacheIntent);
            bindService(cacheIntent, mAudioCacheConnection, Context.BIND_AUTO_CREATE|Context.BIND_IMPORTANT);
        } else {
            if (mBoundToCache && mAudioCacheService != null) {
                // Make sure the cache is up-to-date
                mAudioCacheService.setCurrentMapFile(CACHE_FILENAME);
                mAudioCacheService.mergeAndDeleteAudioCacheMapFile(OLD_CACHE_FILENAME);
            }
        }
    }

    /**
     * Starts a new task on each call and keeps only the latest reference, which onStop cancels.
     */
    private void refreshAudioCache() {
        mRefreshAudioCacheTask = new RefreshAudioCacheTask();
        if (mRefreshAudioCacheTask != null) {
            mRefreshAudioCacheTask.execute();
        }
    }

    /**
     * Only a completed bind is undone here; the binding flag is cleared with it.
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
     * Acts on service broadcasts only when the service holds this playlist. STATE_CHANGED maps the
     * state to seek bar, buttons, blinking and status, then redraws the list; POSITION_CHANGED
     * moves the bar or counter; NOW_PLAYING_TEXT_CHANGED sets the title; ERROR shows its message
     * as the status.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // Only update the list for known tracks
            if (isSamePlaylist()) {
                if ("org.velreria.app08.broadcast.STATE_CHANGED".equals(action)) {
                    String stateString = intent.getStringExtra("org.velreria.app08.extra.STATE");
                    final int playerType = intent.getIntExtra("org.velreria.app08.extra.PLAYER_TYPE", 0);
                    // State.valueOf throws for a missing or unknown state string, so senders must
                    // always include the STATE extra.
                    switch (AudioService.State.valueOf(stateString)) {
                        case Stopped:
                            stopSeekBar();
                            updatePlayPauseMediaButtons(false);
                            stopTimeBlink();
                            if (mStatusText != null && !mStatusText.equals(getString(R.string.no_track))) {
                                setStatusText("");
                            }
                            break;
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
                    }

                    // refresh the list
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
                        if (nowPlayingText == null || nowPlayingText.length() == 0) {
                            nowPlayingText = getString(R.string.no_track);
                        } else {
                            // When the service is stopped and a real title is showing, the title
                            // is blanked instead of replaced.
                            if (mService != null && mService.getState() == AudioService.State.Stopped) {
                                if (mStatusText != null && !mStatusText.equals(getString(R.string.no_track))) {
                                    nowPlayingText = "";
                                }
                            }
                        }
                        setStatusText(nowPlayingText);
                    }
                } else if ("org.velreria.app08.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("org.velreria.app08.broadcast.ERROR".equals(action)) {
                    final String error = intent.getStringExtra("org.velreria.app08.extra.ERROR_MESSAGE");

                    if (error != null) {
                        setStatusText(error);
                    }
                }
            }
        }
    }
    private AudioServiceReceiver mAudioServiceReceiver;

    /**
     * Registered in onStart and removed in onStop; the null check makes a repeated registration do
     * nothing.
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
            if (mAudioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(mAudioServiceReceiver, intentFilter);
            }
        }
    }

    private void unregisterAudioServiceReceiver() {
        if (mAudioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(mAudioServiceReceiver);
            mAudioServiceReceiver = null;
        }
    }

    private SetRingtoneReceiver mSetRingtoneReceiver;

    /**
     * Listens for the result of the request that setAsRingtone sends to SetRingtoneService.
     */
    private void registerSetRingtoneReceiver() {
        if (mSetRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("org.velreria.app08.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("org.velreria.app08.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            mSetRingtoneReceiver = new SetRingtoneReceiver();
            if (mSetRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(mSetRingtoneReceiver, intentFilter);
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
     * Listens for the manager's load, failed-load, save, expand and error results; onStart
     * registers it and onStop removes it.
     */
    private void registerPlaylistManagerReceiver() {
        if (mPlaylistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("org.velreria.app08.Audio44850.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("org.velreria.app08.Audio44850.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("org.velreria.app08.Audio44850.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("org.velreria.app08.Audio44850.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("org.velreria.app08.Audio44850.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            mPlaylistManagerReceiver = new PlaylistManagerReceiver();
            if (mPlaylistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(mPlaylistManagerReceiver, intentFilter);
            }
        }
    }

    private void unregisterPlaylistManagerReceiver() {
        if (mPlaylistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(mPlaylistManagerReceiver);
            mPlaylistManagerReceiver = null;
        }
    }

    /** receivers **/
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        /**
         * Acts only in podcast mode. Status changes redraw the list, a deletion toasts only when
         * the file belongs to this playlist, a LOADED map file with either cache name starts a
         * full refresh, and errors with text are toasted.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            if (isInPodcastMode()) {
                String action = intent.getAction();
                if ("org.velreria.app08.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                    RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("org.velreria.app08.AudioCache.broadcast.DOWNLOADED".equals(action) || "org.velreria.app08.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                    final String fromUri = intent.getStringExtra("org.velreria.app08.extra.FROM_URI");
                    if (fromUri != null && fromUri.length() > 0) {
                        if (mPlaylist != null) {
                            mPlaylist.findByFile(fromUri);
                        }
                    }
                } else if ("org.velreria.app08.AudioCache.broadcast.DELETED".equals(action)) {
                    final String fromUri = intent.getStringExtra("org.velreria.app08.extra.FROM_URI");
                    if (fromUri != null && fromUri.length() > 0) {
                        if (mPlaylist != null) {
                            // Only report files that belong to this playlist
                            final int index = mPlaylist.findByFile(fromUri);
                            if (index != -1) {
                                Toast.makeText(Audio44850.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                } else if ("org.velreria.app08.AudioCache.broadcast.LOADED".equals(action)) {
                    final String filename = intent.getStringExtra("org.velreria.app08.extra.FILENAME");
                    if (filename != null &&
                            (filename.equals(CACHE_FILENAME) || filename.equals(OLD_CACHE_FILENAME))) {
                        refreshAudioCache();
                        RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                } else if ("org.velreria.app08.AudioCache.broadcast.CANCELLED".equals(action)) {
                } else if ("org.velreria.app08.AudioCache.broadcast.ERROR".equals(action)) {
                    final String message = intent.getStringExtra("org.velreria.app08.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0) {
                        Toast.makeText(Audio44850.this, message, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("org.velreria.app08.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("org.velreria.app08.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles the manager's results. LOADED and EXPANDED both take the manager's playlist, keep
     * the current repeat and shuffle modes, bring the service in line and refill the list; LOADED
     * also saves and reattaches the controls, while EXPANDED stops progress. A failed load falls
     * back to expanding, and an expand error stops progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("org.velreria.app08.Audio44850.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The service gets the new playlist only if it has none or already held the same
                // IDs as the old mPlaylist, so a different playlist's playback is left alone.
                boolean renewService = (mService != null);
                if (renewService && mService.getPlaylist() != null) {
                    if (!mService.getPlaylist().hasSameIds(mPlaylist)) {
                        renewService = false;
                    }
                }

                // Keep the current modes for the new playlist
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.PlaylistMode playlistMode = getPlaylistMode();

                // Load the playlist
                Playlist playlist = Audio44850_PlaylistManager.getPlaylist();
                if (playlist != null) {
                    mPlaylist = playlist;

                    mPlaylist.setRepeatMode(repeatMode);
                    mPlaylist.setPlaylistMode(playlistMode);

                    // Bring the service's playlist in line with the new one
                    synchronizeWithService(mPlaylist);

                    initializeList();
                    initializeIndicators();
                    // Writes the loaded playlist back, now carrying the current modes.
                    savePlaylist();
                    if (renewService) {
                        mService.setPlaylist(mPlaylist);
                        mService.setPlayerType(mPlayerType);
                    }

                    if (isInMusicMode()) {
                        attachSeekBar();
                    } else if (isInRadioMode()) {
                        attachCurrentTime();
                    }

                    if (mService != null && isSamePlaylist() && mService.getState() == AudioService.State.Paused) {
                        startTimeBlink();
                    }

                    if (isInPodcastMode()) {
                        supportInvalidateOptionsMenu();
                    }
                }
            } else if ("org.velreria.app08.Audio44850.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Expand the playlist, since the load failed
                expandRemotePlaylistItems();
            } else if ("org.velreria.app08.Audio44850.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same service check as for a load: a different playlist in the service is not
                // replaced.
                boolean renewService = (mService != null);
                if (renewService && mService.getPlaylist() != null) {
                    if (!mService.getPlaylist().hasSameIds(mPlaylist)) {
                        renewService = false;
                    }
                }

                // Keep the current modes for the new playlist
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.PlaylistMode playlistMode = getPlaylistMode();

                // Load the playlist
                Playlist playlist = Audio44850_PlaylistManager.getPlaylist();
                if (playlist != null) {
                    mPlaylist = playlist;

                    mPlaylist.setRepeatMode(repeatMode);
                    mPlaylist.setPlaylistMode(playlistMode);

                    // Bring the service's playlist in line with the new one
                    synchronizeWithService(mPlaylist);

                    initializeList();
                    initializeIndicators();
                    if (renewService) {
                        mService.setPlaylist(mPlaylist);
                        mService.setPlayerType(mPlayerType);
                    }

                    if (isInPodcastMode()) {
                        supportInvalidateOptionsMenu();
                    }
                }
                // Progress stops even if the manager returned no playlist.
                stopProgress();
            } else if ("org.velreria.app08.Audio44850.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("org.velreria.app08.Audio44850.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String statusName = intent.getStringExtra("org.velreria.app08.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    final PlaylistManagerStatus status = PlaylistManagerStatus.valueOf(statusName);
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

    /**
     * Scans the running services for an exact class name match; a null or empty name gives false.
     */
    private boolean isServiceRunning(String serviceClassName) {
        boolean retVal = false;
        if (serviceClassName != null && !"".equals(serviceClassName)) {
            final ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                if (serviceClassName.equals(service.service.getClassName())) {
                    retVal = true;
                    break;
                }
            }
        }
        return retVal;
    }

    /**
     * Makes the service's playlist match newPlaylist while keeping the track the service is on.
     * When the two differ beyond player state but share IDs, the service's current index is kept
     * if it still points at the file being played; otherwise the service's current item is
     * searched in newPlaylist, first as an item and then by file. Playlists with different IDs
     * return early, leaving the service untouched. The service's state is copied into newPlaylist
     * before it is handed over.
     */
    private void synchronizeWithService(Playlist newPlaylist) {
        // Make sure the service's playlist data matches the new playlist
        if (mService != null && newPlaylist != null) {
            final Playlist servicePlaylist = mService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.logOutGuts(newPlaylist, servicePlaylist);

                if (!servicePlaylist.equalsIgnorePlayerState(mPlaylist)) {
                    // Leave the service alone if the IDs differ
                    if (!servicePlaylist.hasSameIds(newPlaylist)) {
                        return;
                    }

                    // Keep the service's current track if it still plays the same file
                    int newPlaylistCurrentTrackIndex = servicePlaylist.getCurrentTrack();
                    // For example, with the service on index 3 playing file X: if the service
                    // playlist's item 3 is still X, index 3 is applied to newPlaylist; if not, and
                    // X sits at index 5 of newPlaylist, find gives 5.
                    if (newPlaylistCurrentTrackIndex == -1 || !AudioItem.haveSameFile(servicePlaylist.getItem(newPlaylistCurrentTrackIndex), mService.getCurrentItem())) {
                        // Otherwise look up the service's current item in the new playlist
                        final AudioItem oldCurrentItem = mService.getCurrentItem();
                        if (oldCurrentItem != null) {
                            newPlaylistCurrentTrackIndex = newPlaylist.find(oldCurrentItem);
                            if (newPlaylistCurrentTrackIndex == -1) {
                                newPlaylistCurrentTrackIndex = newPlaylist.findByFile(oldCurrentItem.getFile());
                            }
                        } else {
                            newPlaylistCurrentTrackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidTrack(newPlaylistCurrentTrackIndex)) {
                        newPlaylist.setCurrentTrack(newPlaylistCurrentTrackIndex);
                    }
                }
                // Copying the state keeps the new playlist's play and pause markers in step with
                // what the service is doing.
                newPlaylist.setPlayerState(mService.getState());
            }
            mService.setPlaylist(newPlaylist);
            mService.setPlayerType(mPlayerType);

        }
    }

    /**
     * Listens for the cache service's download, status, delete, load, cancel and error broadcasts.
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
            if (mAudioCacheServiceReceiver != null) {
                localBroadcastManager.registerReceiver(mAudioCacheServiceReceiver, intentFilter);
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
     * Shows pause instead of play only when asked to and when the service holds this playlist;
     * every other combination shows play.
     */
    private void updatePlayPauseMediaButtons(boolean shownState) {
        if (shownState && isSamePlaylist()) {
            if (mPlayButton == null) {
                mPlayButton = (ImageButton) findViewById(R.id.play);
            }
            if (mPlayButton != null) {
                mPlayButton.setVisibility(View.GONE);
            }
            if (mPauseButton == null) {
                mPauseButton = (ImageButton) findViewById(R.id.pause);
            }
            if (mPauseButton != null) {
                mPauseButton.setVisibility(View.VISIBLE);
            }
        } else {
            if (mPlayButton == null) {
                mPlayButton = (ImageButton) findViewById(R.id.play);
            }
            if (mPlayButton != null) {
                mPlayButton.setVisibility(View.VISIBLE);
            }
            if (mPauseButton == null) {
                mPauseButton = (ImageButton) findViewById(R.id.pause);
            }
            if (mPauseButton != null) {
                mPauseButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio44850_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return ACTIVITY_TYPE;
    }

    /**
     * Audio mode plays tracks one after another automatically; other modes play on request only.
     */
    private Playlist.PlaybackMode getPlaybackMode() {
        final Playlist.PlaybackMode playbackMode;
        if (isInAudioMode()) {
            playbackMode =  Playlist.PlaybackMode.AUTOMATIC;
        } else {
            playbackMode =  Playlist.PlaybackMode.MANUAL;
        }
        return playbackMode;
    }

    /**
     * Podcast mode records this screen's class by name; other modes record the runtime class name.
     */
    private String getActivityClassNameForPlaylist() {
        String retVal;
        if (isInPodcastMode()) {
            retVal = "org.velreria.app08.Audio44850";
        } else {
            retVal = getClass().getName();
        }
        return retVal;
    }

    /**
     * Defaults to SEQUENTIAL when nothing is stored; valueOf throws if the stored text is not a
     * mode name.
     */
    private Playlist.PlaylistMode getPlaylistModeFromPrefs() {
        Playlist.PlaylistMode playlistMode = null;

        SharedPreferences prefs = getPreferences();
        if (prefs != null) {
            playlistMode = Playlist.PlaylistMode.valueOf(prefs.getString(PLAYLIST_MODE, Playlist.PlaylistMode.SEQUENTIAL.name()));
        }
        return playlistMode;
    }

    /**
     * Defaults to OFF when nothing is stored; valueOf throws if the stored text is not a mode
     * name.
     */
    private Playlist.RepeatMode getRepeatModeFromPrefs() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getPreferences();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }
        return repeatMode;
    }

    /**
     * Only music mode reads the stored shuffle setting; other modes are sequential. The fallback
     * order of playlist, service, then SEQUENTIAL applies when no value came from preferences.
     */
    private Playlist.PlaylistMode getPlaylistMode() {
        Playlist.PlaylistMode playlistMode;
        if (isInMusicMode()) {
            playlistMode = getPlaylistModeFromPrefs();
        } else {
            playlistMode = Playlist.PlaylistMode.SEQUENTIAL;
        }
        if (playlistMode == null) {
            // No preferences available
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
     * Radio and podcast modes never repeat; the other modes read the stored repeat setting, with
     * the same fallback order as getPlaylistMode.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode;
        if (isInRadioMode() || isInPodcastMode()) {
            repeatMode = Playlist.RepeatMode.OFF;
        } else {
            repeatMode = getRepeatModeFromPrefs();
        }
        if (repeatMode == null) {
            // No preferences available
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

    /**
     * OFF shows the repeat icon in the disabled tint, ONE_TRACK the repeat-one icon, and
     * ALL_TRACKS the repeat icon, both in the normal tint. An unknown mode gets the repeat icon in
     * the disabled tint and returns early.
     */
    private void setRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int tint = mediaControlsColorDisabled;
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    tint = mediaControlsColorDisabled;
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    tint = mediaControlsColor;
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    tint = mediaControlsColor;
                    imageView.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(mediaControlsColorDisabled, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageView.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * In music mode both the local and the service playlist get the mode. For shuffle the local
     * one reshuffles and the service copies that order, shuffling on its own only if copySequence
     * fails, so both follow the same order. The setting is stored and an optional toast shown.
     * Radio mode stores the mode without reshuffling, and other modes ignore the call.
     */
    private void setPlaylistMode(Playlist.PlaylistMode playlistMode, String msg) {
        if (isInMusicMode()) {
            if (mPlaylist != null) {
                mPlaylist.setPlaylistMode(playlistMode);
                if (playlistMode == Playlist.PlaylistMode.SHUFFLE) {
                    mPlaylist.shuffleSequence();
                }
            }
            if (mService != null) {
                final Playlist servicePlaylist = mService.getPlaylist();
                if (servicePlaylist != null) {
                    servicePlaylist.setPlaylistMode(playlistMode);
                    if (playlistMode == Playlist.PlaylistMode.SHUFFLE) {
                        if (mPlaylist == null || !servicePlaylist.copySequence(mPlaylist)) {
                            servicePlaylist.shuffleSequence();
                        }
                    }
                }
            }
            setShuffleIndicator(playlistMode);
            savePlaylistModeToPrefs(playlistMode);
            if (msg != null && msg.length() > 0) {
                statusToast(msg);
            }
        } else {
            if (isInRadioMode()) {
                if (mPlaylist != null) {
                    mPlaylist.setPlaylistMode(playlistMode);
                }
                if (mService != null) {
                    final Playlist servicePlaylist = mService.getPlaylist();
                    if (servicePlaylist != null) {
                        servicePlaylist.setPlaylistMode(playlistMode);
                    }
                }
                savePlaylistModeToPrefs(playlistMode);
                if (msg != null && msg.length() > 0) {
                    statusToast(msg);
                }
            }
        }
    }

    /**
     * Repeat has no mode check here: the service, the playlist, the indicator and the stored
     * setting are all updated.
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
        if (msg != null && msg.length() > 0) {
            statusToast(msg);
        }
    }

    /**
     * commit writes synchronously on the calling thread, so the value is on disk when this
     * returns.
     */
    private void saveRepeatModeToPrefs(final Playlist.RepeatMode repeatMode) {
        SharedPreferences prefs = getPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, repeatMode.name());
                // Commit the edits
                editor.commit();
            }
        }
    }

    private void savePlaylistModeToPrefs(Playlist.PlaylistMode playlistMode) {
        SharedPreferences prefs = getPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE, playlistMode.name());
                // Commit the edits
                editor.commit();
            }
        }
    }

    private void statusToast(final String msg) {
        // Reuse the toast, if we have one, so we only show one at a time
        if (msg != null && msg.length() > 0) {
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
     * Overloads Activity.getPreferences(int): this version opens a named file chosen by mode, not
     * the per-activity file that saveListPositionToPrefs uses.
     */
    private SharedPreferences getPreferences() {
        return getSharedPreferences((isInAudioMode() ? AUDIO_PREFS_NAME : SOUNDBOARD_PREFS_NAME), MODE_PRIVATE);
    }

    /**
     * SHUFFLE keeps the current icon in the normal tint; SEQUENTIAL sets the shuffle icon in the
     * disabled tint.
     */
    private void setShuffleIndicator(Playlist.PlaylistMode playlistMode) {
        ImageButton imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            int tint = mediaControlsColorDisabled;
            switch (playlistMode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    tint = mediaControlsColorDisabled;
                    break;
                case SHUFFLE:
                    tint = mediaControlsColor;
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(mediaControlsColorDisabled, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageButton.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The five mode answers are fixed for this screen: audio and music are true, podcast, radio
     * and soundboard false, and every mode check in the class reads one of them.
     */
    private boolean isInPodcastMode() {
        return false;
    }

    private boolean isInRadioMode() {
        return false;
    }

    private boolean isInSoundBoardMode() {
        return false;
    }

    private boolean isInAudioMode() {
        return true;
    }

    private boolean isInMusicMode() {
        return true;
    }

    /**
     * Before API level M writing system settings needs no runtime grant, so true is returned.
     */
    private boolean canModifySystemSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Remembers the operation, then asks the user. OK opens the system write-settings screen for
     * this package, with the answer arriving in onActivityResult; cancel, back or any other button
     * forgets the operation.
     */
    private void askToModifySystemSettings(int permissionRequestCode, int position) {
        mPermissionRequestType = permissionRequestCode;
        mPermissionRequestPosition = position;

        String message = getString(R.string.write_settings_permission_request);

        DialogInterface.OnClickListener onClickListener =
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                // Clear the pending operation
                                mPermissionRequestType = -1;
                                mPermissionRequestPosition = -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI must name this app for the settings screen to
                                // open on its own entry.
                                intent.setData(Uri.parse("package:org.velreria.app08"));
                                startActivityForResult(intent, SYSTEM_SETTINGS_WRITE_REQUEST);
                                break;

                            default:
                                // Clear the pending operation
                                mPermissionRequestType = -1;
                                mPermissionRequestPosition = -1;
                                break;
                        }
                    }

                };
        DialogInterface.OnCancelListener onCancelListener =
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Clear the pending operation
                        mPermissionRequestType = -1;
                        mPermissionRequestPosition = -1;
                    }
                };
        showMessageOKCancel(message, onClickListener, onCancelListener);
    }

    /**
     * With storage permission already granted, setAsRingtone runs at once with the matching
     * RingtoneManager type and the pending operation is cleared. Otherwise the permission is
     * requested, after a rationale dialog when the system asks for one. The pending type doubles
     * as the request code, so onRequestPermissionsResult can finish the operation.
     */
    private void requestWriteExternalStoragePermission(int permissionRequestCode, int position) {
        // Remember the pending context menu operation
        mPermissionRequestType = permissionRequestCode;
        mPermissionRequestPosition = position;

        // Check Permissions Now
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain first, then request the permission if the user agrees.
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener onClickListener =
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // Clear the pending operation
                                        mPermissionRequestType = -1;
                                        mPermissionRequestPosition = -1;
                                        break;

                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio44850.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                mPermissionRequestType);
                                        break;

                                    default:
                                        // Clear the pending operation
                                        mPermissionRequestType = -1;
                                        mPermissionRequestPosition = -1;
                                        break;
                                }
                            }

                        };
                DialogInterface.OnCancelListener onCancelListener =
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Clear the pending operation
                                mPermissionRequestType = -1;
                                mPermissionRequestPosition = -1;
                            }
                        };
                showMessageOKCancel(message, onClickListener, onCancelListener);
            } else {

                // No explanation needed, we can request the permission.

                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        mPermissionRequestType);
            }
        } else {
            // Permission check passed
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

            // Clear the pending operation
            mPermissionRequestType = -1;
            mPermissionRequestPosition = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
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

        // Clear the pending operation
        mPermissionRequestType = -1;
        mPermissionRequestPosition = -1;
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument; dismissing with
     * back goes to the cancel listener.
     */
    private void showMessageOKCancel(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    @Override
    protected void onToolbarSwatchReady(int bkgndColor, int textColor) {
        setMediaControlsBackgroundColor(bkgndColor);
        setMediaControlColors(textColor);
    }


    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    /**
     * Return true for child activities so they can take on the color of the parent
     *
     * @return true if this activity is a details activity, false if not
     */
    @Override
    protected boolean isDetailActivity() {return false;}

    /**
     * Return true for child activities and false for top-level activities.
     *
     * @return true if the parent is reachable, false if not
     */
    @Override
    protected boolean isParentReachable() {
        return mParentCheck.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Return an array of strings, each one the class name of a top-level activity.
     *
     * @return Parent class names in an array
     */
    @Override
    public String[] getParentClassNamesArray() {
        final Resources resources = getResources();
        final String[] parentClassNames = resources.getStringArray(R.array.activity_000_classes);
        return parentClassNames;
    }
}
