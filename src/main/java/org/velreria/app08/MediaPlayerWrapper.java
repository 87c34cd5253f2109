package org.velreria.app08;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.MediaPlayer;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.util.Locale;

/**
 * Wraps one MediaPlayer and tracks its state machine (see the MediaPlayer documentation), so
 * callers can ask with canPerform() whether a call is legal before making it. The player can be
 * swapped for a fresh one with getNewMediaPlayer(); listeners, wake mode and audio attributes
 * or stream type are applied to the new player again.
 */
public class MediaPlayerWrapper {

    public enum Action {
        SET_DATA_SOURCE,
        PREPARE_ASYNC,
        START,
        PAUSE,
        STOP,
        RESET,
        RELEASE,
        SEEK_TO,
        SET_LOOPING,
        SET_VOLUME,
        SET_AUDIO_ATTRIBUTES,
        SET_AUDIO_STREAM_TYPE,
        GET_CURRENT_POSITION,
        GET_DURATION,
        IS_PLAYING
    }

    public enum State {
        IDLE,
        INITIALIZED,
        PREPARING,
        PREPARED,
        STARTED,
        PAUSED,
        STOPPED,
        PLAYBACK_COMPLETED,
        END,
        ERROR
    }

    // Kind of the data source given to the player.
    private enum SourceKind {
        NONE,
        ASSET,      // set through a FileDescriptor
        EXTERNAL,   // a local file path (or file/content URI)
        REMOTE      // a network URL
    }

    private MediaPlayer mPlayer;

    private State mState;

    private Action mLastAction;

    private SourceKind mSourceKind = SourceKind.NONE;

    private String mSourcePath;

    private Context mWakeContext;

    private int mWakeMode;

    private AudioAttributes mAudioAttributes;

    private int mAudioStreamType = -1;

    private MediaPlayer.OnPreparedListener mOnPreparedListener;

    private MediaPlayer.OnCompletionListener mOnCompletionListener;

    private MediaPlayer.OnErrorListener mOnErrorListener;

    private MediaPlayer.OnSeekCompleteListener mOnSeekCompleteListener;

    private MediaPlayer.OnInfoListener mOnInfoListener;

    // Own listeners: track the state, then forward to the caller's listeners.
    private final MediaPlayer.OnPreparedListener mPreparedTracker = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            mState = State.PREPARED;

            if (null != mOnPreparedListener) {
                mOnPreparedListener.onPrepared(mp);
            }
        }
    };

    private final MediaPlayer.OnCompletionListener mCompletionTracker = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            // MediaPlayer also calls onCompletion after an unhandled error; the player stays in
            // the Error state then.
            if (mState != State.ERROR) {
                mState = State.PLAYBACK_COMPLETED;
            }

            if (null != mOnCompletionListener) {
                mOnCompletionListener.onCompletion(mp);
            }
        }
    };

    private final MediaPlayer.OnErrorListener mErrorTracker = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            mState = State.ERROR;

            if (null != mOnErrorListener) {
                return mOnErrorListener.onError(mp, what, extra);
            }

            return false;
        }
    };

    public MediaPlayerWrapper() {
        createPlayer();
    }

    private void createPlayer() {
        mPlayer = new MediaPlayer();
        mState = State.IDLE;
        mLastAction = null;
        mSourceKind = SourceKind.NONE;
        mSourcePath = null;

        mPlayer.setOnPreparedListener(mPreparedTracker);
        mPlayer.setOnCompletionListener(mCompletionTracker);
        mPlayer.setOnErrorListener(mErrorTracker);
        mPlayer.setOnSeekCompleteListener(mOnSeekCompleteListener);
        mPlayer.setOnInfoListener(mOnInfoListener);

        if (null != mWakeContext) {
            mPlayer.setWakeMode(mWakeContext, mWakeMode);
        }

        if (null != mAudioAttributes) {
            mPlayer.setAudioAttributes(mAudioAttributes);
        } else if (mAudioStreamType != -1) {
            mPlayer.setAudioStreamType(mAudioStreamType);
        }
    }

    /**
     * Drops the current player and creates a fresh one in the Idle state, with the listeners,
     * wake mode and audio attributes (or stream type) set on the old one.
     */
    public void getNewMediaPlayer() {
        if (null != mPlayer) {
            try {
                mPlayer.release();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }

        createPlayer();
    }

    /**
     * The raw player, for calls the caller guards itself.
     */
    public MediaPlayer unprotected() {
        return mPlayer;
    }

    /**
     * Whether the MediaPlayer call is legal in the current state.
     */
    public boolean canPerform(Action action) {
        State s = mState;

        switch (action) {
            case SET_DATA_SOURCE:
                return s == State.IDLE;
            case PREPARE_ASYNC:
                return s == State.INITIALIZED || s == State.STOPPED;
            case START:
            case SEEK_TO:
                return s == State.PREPARED || s == State.STARTED || s == State.PAUSED || s == State.PLAYBACK_COMPLETED;
            case PAUSE:
                return s == State.STARTED || s == State.PAUSED || s == State.PLAYBACK_COMPLETED;
            case STOP:
            case GET_DURATION:
                return s == State.PREPARED || s == State.STARTED || s == State.PAUSED || s == State.STOPPED || s == State.PLAYBACK_COMPLETED;
            case RESET:
                return s != State.PREPARING && s != State.END;
            case RELEASE:
                return true;
            case SET_LOOPING:
            case SET_VOLUME:
            case SET_AUDIO_ATTRIBUTES:
            case SET_AUDIO_STREAM_TYPE:
            case GET_CURRENT_POSITION:
            case IS_PLAYING:
                return s != State.PREPARING && s != State.ERROR && s != State.END;
            default:
                return false;
        }
    }

    public Action getLastAction() {
        return mLastAction;
    }

    public State getState() {
        return mState;
    }

    /**
     * Whether the player is playing; false in any state where the question is not legal.
     */
    public boolean isPlaying() {
        if (!canPerform(Action.IS_PLAYING)) {
            return false;
        }

        try {
            return mPlayer.isPlaying();
        } catch (IllegalStateException e) {
            return false;
        }
    }

    public boolean isPaused() {
        return mState == State.PAUSED;
    }

    //region Pass-throughs
    public void setDataSource(String path) throws IOException {
        mLastAction = Action.SET_DATA_SOURCE;
        mPlayer.setDataSource(path);
        mState = State.INITIALIZED;
        mSourcePath = path;
        mSourceKind = isRemote(path) ? SourceKind.REMOTE : SourceKind.EXTERNAL;
    }

    public void setDataSource(FileDescriptor fd, long offset, long length) throws IOException {
        mLastAction = Action.SET_DATA_SOURCE;
        mPlayer.setDataSource(fd, offset, length);
        mState = State.INITIALIZED;
        mSourcePath = null;
        mSourceKind = SourceKind.ASSET;
    }

    public void prepareAsync() {
        mLastAction = Action.PREPARE_ASYNC;
        mPlayer.prepareAsync();
        mState = State.PREPARING;
    }

    public void start() {
        mLastAction = Action.START;
        mPlayer.start();
        mState = State.STARTED;
    }

    public void pause() {
        mLastAction = Action.PAUSE;
        mPlayer.pause();
        mState = State.PAUSED;
    }

    public void stop() {
        mLastAction = Action.STOP;
        mPlayer.stop();
        mState = State.STOPPED;
    }

    public void reset() {
        mLastAction = Action.RESET;
        mPlayer.reset();
        mState = State.IDLE;
        mSourceKind = SourceKind.NONE;
        mSourcePath = null;
    }

    public void release() {
        mLastAction = Action.RELEASE;
        mPlayer.release();
        mState = State.END;
    }

    public void seekTo(int msec) {
        mLastAction = Action.SEEK_TO;
        mPlayer.seekTo(msec);
    }

    public void setLooping(boolean looping) {
        mLastAction = Action.SET_LOOPING;
        mPlayer.setLooping(looping);
    }

    public void setVolume(float leftVolume, float rightVolume) {
        mLastAction = Action.SET_VOLUME;
        mPlayer.setVolume(leftVolume, rightVolume);
    }

    public void setAudioAttributes(AudioAttributes attributes) {
        mLastAction = Action.SET_AUDIO_ATTRIBUTES;
        mPlayer.setAudioAttributes(attributes);
        mAudioAttributes = attributes;
    }

    public void setAudioStreamType(int streamType) {
        mLastAction = Action.SET_AUDIO_STREAM_TYPE;
        mPlayer.setAudioStreamType(streamType);
        mAudioStreamType = streamType;
    }

    public void setWakeMode(Context context, int mode) {
        mPlayer.setWakeMode(context, mode);
        mWakeContext = context;
        mWakeMode = mode;
    }

    /**
     * Duration in ms, or -1 where the player cannot tell.
     */
    public int getDuration() {
        if (!canPerform(Action.GET_DURATION)) {
            return -1;
        }

        try {
            return mPlayer.getDuration();
        } catch (IllegalStateException e) {
            return -1;
        }
    }

    /**
     * Position in ms; 0 in any state where the question is not legal.
     */
    public int getCurrentPosition() {
        if (!canPerform(Action.GET_CURRENT_POSITION)) {
            return 0;
        }

        try {
            return mPlayer.getCurrentPosition();
        } catch (IllegalStateException e) {
            return 0;
        }
    }
    //endregion

    //region Listeners
    public void setOnPreparedListener(MediaPlayer.OnPreparedListener listener) {
        mOnPreparedListener = listener;
    }

    public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
        mOnCompletionListener = listener;
    }

    public void setOnErrorListener(MediaPlayer.OnErrorListener listener) {
        mOnErrorListener = listener;
    }

    public void setOnSeekCompleteListener(MediaPlayer.OnSeekCompleteListener listener) {
        mOnSeekCompleteListener = listener;
        mPlayer.setOnSeekCompleteListener(listener);
    }

    public void setOnInfoListener(MediaPlayer.OnInfoListener listener) {
        mOnInfoListener = listener;
        mPlayer.setOnInfoListener(listener);
    }
    //endregion

    //region Data source kind
    public boolean isAssetDataSource() {
        return mSourceKind == SourceKind.ASSET;
    }

    public boolean isExternalDataSource() {
        return mSourceKind == SourceKind.EXTERNAL;
    }

    public boolean isRemoteDataSource() {
        return mSourceKind == SourceKind.REMOTE;
    }

    /**
     * Whether the data source is a file path that lies under the given folder.
     */
    public boolean isDataSourceFromPath(String folder) {
        if ((null == folder) || (0 == folder.length()) || (mSourceKind != SourceKind.EXTERNAL) || (null == mSourcePath)) {
            return false;
        }

        String path = mSourcePath.startsWith("file://") ? mSourcePath.substring(7) : mSourcePath;
        String dir = folder.endsWith(File.separator) ? folder : folder + File.separator;

        return path.startsWith(dir);
    }

    // A URL with a scheme other than file, content or android.resource is read over the network.
    private static boolean isRemote(String path) {
        if (null == path) {
            return false;
        }

        int colon = path.indexOf("://");

        if (colon <= 0) {
            return false;
        }

        String scheme = path.substring(0, colon).toLowerCase(Locale.US);

        return !"file".equals(scheme) && !"content".equals(scheme) && !"android.resource".equals(scheme);
    }
    //endregion
}
