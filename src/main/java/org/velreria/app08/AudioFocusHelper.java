/*
 * Turns audio focus requests into AudioManager calls and focus changes into AudioFocusable
 * callbacks. The int overloads register this helper as the listener, so their changes reach
 * onAudioFocusChange. The AudioFocusRequest overloads leave the listener to whatever the request
 * carries.
 */
package org.velreria.app08;

import android.content.Context;
import android.media.AudioFocusRequest;
import android.media.AudioManager;

/**
 * Requests and abandons audio focus, and passes focus changes on to an AudioFocusable.
 * Each request or abandon returns true only when the AudioManager answers GRANTED.
 */
public class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {

    private final AudioManager mAudioManager;

    private final AudioFocusable mFocusable;

    public AudioFocusHelper(Context context, AudioFocusable focusable) {
        mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        mFocusable = focusable;
    }

    // API 26 and later.
    public boolean requestFocus(AudioFocusRequest focusRequest) {
        return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == mAudioManager.requestAudioFocus(focusRequest);
    }

    public boolean requestFocus(int durationHint) {
        // The durationHint is one of the AudioManager AUDIOFOCUS_GAIN constants, requested on the
        // music stream.
        return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == mAudioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, durationHint);
    }

    // API 26 and later.
    public boolean abandonFocus(AudioFocusRequest focusRequest) {
        return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == mAudioManager.abandonAudioFocusRequest(focusRequest);
    }

    public boolean abandonFocus() {
        // Abandons by this same listener instance, so it releases only focus taken through
        // requestFocus(int).
        return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == mAudioManager.abandonAudioFocus(this);
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // A transient loss is handled like a full loss, so only CAN_DUCK lets playback continue
        // quietly; any other value is ignored.
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                mFocusable.onGainedAudioFocus();
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                mFocusable.onLostAudioFocus(false);
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                mFocusable.onLostAudioFocus(true);
                break;
        }
    }
}
