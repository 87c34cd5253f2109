/*
 * Runs a soundboard playback service driven by intent actions: onStartCommand maps each action
 * string to a process method inherited from AudioService, and the action getters hand the same
 * strings back to the base class. The metadata hooks are empty, so no stream title lookup runs
 * here. Audio focus is requested as transient with ducking allowed. On Oreo and later, one lazily
 * built AudioFocusRequest is reused for both gaining and abandoning focus, while older versions
 * use the plain focus calls. A play request that arrives while already playing rewinds to the
 * start before the base handling runs.
 */
package org.velreria.app08;

import android.content.Intent;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

public class SoundboardService extends AudioService {
    public static final String ACTION_PLAY =
            "org.velreria.app08.soundboard.action.PLAY";
    public static final String ACTION_PAUSE =
            "org.velreria.app08.soundboard.action.PAUSE";
    public static final String ACTION_STOP =
            "org.velreria.app08.soundboard.action.STOP";
    public static final String ACTION_SKIP =
            "org.velreria.app08.soundboard.action.SKIP";
    public static final String ACTION_REWIND =
            "org.velreria.app08.soundboard.action.REWIND";
    public static final String ACTION_URL =
            "org.velreria.app08.soundboard.action.URL";
    public static final String ACTION_PAUSE_IF_PLAYING =
            "org.velreria.app08.soundboard.action.PAUSE_IF_PLAYING";
    public static final String ACTION_PLAY_IF_PAUSED =
            "org.velreria.app08.soundboard.action.PLAY_IF_PAUSED";

    public static final String ACTION_START =
            "org.velreria.app08.soundboard.action.START";

    static final String TAG = "SoundboardService";

    // used only on Oreo and higher
    protected AudioFocusRequest mFocusRequest = null;

    /**
     * Empty: title updates from media metadata, like the ICY metadata hooks below, do nothing for
     * this service.
     */
    @Override
    protected void setCurrentItemTitleFromMediaMetadata() {
    }

    /**
     * Built on first call and cached, so requestFocus and abandonFocus receive the same object.
     * Delayed gain is accepted, and setWillPauseWhenDucked makes the system send the duck to
     * mAudioFocusHelper instead of lowering volume itself.
     */
    @Override
    AudioFocusRequest getFocusRequest() {
        if (mFocusRequest == null) {
            mFocusRequest =
                    new AudioFocusRequest
                            .Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
                            .setAudioAttributes(getPlaybackAttributes())
                            .setAcceptsDelayedFocusGain(true)
                            .setWillPauseWhenDucked(true)
                            .setOnAudioFocusChangeListener(mAudioFocusHelper)
                            .build();
        }
        return mFocusRequest;
    }

    @Override
    int getNotificationId() {
        return 2;
    }

    @Override
    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    @Override
    public String getPlayAction() {
        return ACTION_PLAY;
    }

    @Override
    int getPlayerType() {
        return 1;
    }

    @Override
    public String getRewindAction() {
        return ACTION_REWIND;
    }

    @Override
    public String getSkipAction() {
        return ACTION_SKIP;
    }

    @Override
    public String getStopAction() {
        return ACTION_STOP;
    }

    @Override
    public String getUrlAction() {
        return ACTION_URL;
    }

    @Override
    public IBinder onBind(final Intent intent) {
        // Each bind returns a new LocalBinder wrapping this service.
        return new LocalBinder<>(this);
    }

    @Override
    protected void cancelIcyMetadataTask() {
    }

    @Override
    protected void cancelMediaMetadataTask() {
    }

    @Override
    protected void registerIcyMetadataTaskStarter(final String configuredIcyMetaUrl,
                                                  final long initialDelay) {

    }

    @Override
    protected void removeIcyMetadataTaskStarter() {

    }

    @Override
    protected void startIcyMetadataTask(final String shoutCastMetaData) {

    }

    /**
     * Called when media player is done preparing.
     *
     * @param player The player that is prepared.
     */
    @Override
    public void onPrepared(final MediaPlayer player) {
        // The media player is done preparing. That means we can start playing if we
        // have audio focus.
        setState(State.Playing);
        // The text is the song title followed by the localized playing label in parentheses, set
        // after the state has moved to Playing.
        updateNotification(getSongTitle() + " (" + getString(R.string.audio_notification_playing) +
                ")", null);
        // Playback itself starts here, after the state and notification are updated.
        configAndStartMediaPlayer();
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // A null intent is ignored, and an action matching none of the branches, including
        // ACTION_START, falls through with no effect.
        if (null != intent) {
            final String action = intent.getAction();
            if (ACTION_PLAY.equals(action)) {
                processPlayRequest(intent);
            } else if (ACTION_PAUSE.equals(action)) {
                // A pause from an intent passes true to processPauseRequest, whose flag meaning
                // lies in the base class.
                processPauseRequest(true);
            } else if (ACTION_SKIP.equals(action)) {
                processSkipRequest();
            } else if (ACTION_STOP.equals(action)) {
                processStopRequest();
            } else if (ACTION_REWIND.equals(action)) {
                processRewindRequest();
            } else if (ACTION_URL.equals(action)) {
                processUrlRequest(intent);
            } else if (ACTION_PAUSE_IF_PLAYING.equals(action)) {
                processPauseIfPlayingRequest();
            } else if (ACTION_PLAY_IF_PAUSED.equals(action)) {
                processPlayIfPausedRequest(intent);
            }
        }
        return START_NOT_STICKY; // Means we started the service, but don't want it to
        // restart in case it's killed.
    }

    @Override
    void processPlayRequest(final Intent intent) {
        // if already playing, just restart the track
        if (mState == State.Playing &&
                mPlayer != null &&
                mPlayer.canPerform(MediaPlayerWrapper.Action.SEEK_TO)) {
            // The rewind happens only when the wrapper reports SEEK_TO as supported; otherwise the
            // request proceeds without rewinding.
            mPlayer.seekTo(0);
        }
        // The base handling runs in both cases, so a replay request rewinds and then re-enters the
        // normal play path.
        super.processPlayRequest(intent);
    }

    @Override
    void tryToGetAudioFocus() {
        // On API 26 and later, focus goes through the cached AudioFocusRequest, and the early
        // return keeps the legacy call below from also running.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Focus is requested only when not already held and a helper exists. mAudioFocus
            // becomes Focused only when the helper returns true, so a refused request leaves the
            // state unchanged.
            if (mAudioFocus != AudioFocus.Focused
                    && mAudioFocusHelper != null
                    && mAudioFocusHelper.requestFocus(getFocusRequest())) {
                mAudioFocus = AudioFocus.Focused;
            }
            return;
        }
        // Older versions request the same transient-may-duck focus type directly.
        if (mAudioFocus != AudioFocus.Focused
                && mAudioFocusHelper != null
                && mAudioFocusHelper.requestFocus(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)) {
            mAudioFocus = AudioFocus.Focused;
        }
    }

    @Override
    void giveUpAudioFocus() {
        // Abandons with the same cached request that was used when gaining focus.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (mAudioFocus == AudioFocus.Focused
                    && mAudioFocusHelper != null
                    && mAudioFocusHelper.abandonFocus(getFocusRequest())) {
                mAudioFocus = AudioFocus.NoFocusNoDuck;
            }
            return;
        }
        // The state drops to NoFocusNoDuck only after a successful abandon; if the helper returns
        // false, mAudioFocus stays Focused.
        if (mAudioFocus == AudioFocus.Focused
                && mAudioFocusHelper != null
                && mAudioFocusHelper.abandonFocus()) {
            mAudioFocus = AudioFocus.NoFocusNoDuck;
        }
    }
}
