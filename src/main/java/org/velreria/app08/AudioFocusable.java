package org.velreria.app08;

/**
 * Receives audio focus changes from AudioFocusHelper.
 */
public interface AudioFocusable {

    /**
     * Audio focus was gained.
     */
    void onGainedAudioFocus();

    /**
     * Audio focus was lost.
     *
     * @param canDuck true if playback may go on at a low volume
     */
    void onLostAudioFocus(boolean canDuck);
}
