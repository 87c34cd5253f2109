/*
 * Exercises MediaPlayerWrapper on Robolectric's shadow media player. It checks that the wrapper
 * refuses actions its tracked state does not allow, forwards prepared and error callbacks to the
 * listeners set on it, and keeps those listeners when it swaps in a fresh MediaPlayer. Both tests
 * share the mEvents log, which the listeners from setUp fill, so the order of callbacks is
 * asserted as one list string.
 */
package org.velreria.app08;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MediaPlayerWrapperTest {

    private static final String URL = "http://127.0.0.1/a.mp3";

    /**
     * Callbacks in the order they fired, compared through toString, so two events read as "[error,
     * prepared]".
     */
    private final List<String> mEvents = new ArrayList<>();

    private MediaPlayerWrapper mPlayer;

    @Before
    public void setUp() {
        // The shadow only knows sources registered here; MediaInfo(5000, 100) gives a 5000 ms
        // duration and a 100 ms preparation delay, which is why the tests must advance the looper
        // before "prepared" arrives.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URL), new ShadowMediaPlayer.MediaInfo(5000, 100));
        mPlayer = new MediaPlayerWrapper();
        // The listeners go on the wrapper, not on the inner player, which is what lets them
        // outlive getNewMediaPlayer in the second test.
        mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mEvents.add("prepared");
            }
        });
        mPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                mEvents.add("error");
                // Returning true reports the error as handled, so MediaPlayer does not go on to
                // call a completion listener.
                return true;
            }
        });
    }

    @Test
    public void guardRefusesCallsUntilTheStateAllowsThem() throws Exception {
        assertFalse(mPlayer.canPerform(MediaPlayerWrapper.Action.START));
        mPlayer.setDataSource(URL);
        assertTrue(mPlayer.isRemoteDataSource());
        mPlayer.prepareAsync();
        assertSame(MediaPlayerWrapper.State.PREPARING, mPlayer.getState());
        assertFalse(mPlayer.canPerform(MediaPlayerWrapper.Action.START));
        assertFalse(mPlayer.canPerform(MediaPlayerWrapper.Action.RESET));
        // Queries made while still preparing must answer, not throw: position 0 and not playing.
        assertEquals(0, mPlayer.getCurrentPosition());
        assertFalse(mPlayer.isPlaying());

        // One second is well past the 100 ms preparation delay, so onPrepared is delivered during
        // this idle.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertEquals("[prepared]", mEvents.toString());
        assertSame(MediaPlayerWrapper.State.PREPARED, mPlayer.getState());
        assertTrue(mPlayer.canPerform(MediaPlayerWrapper.Action.START));
        // PAUSE only becomes allowed after start, not straight from PREPARED.
        assertFalse(mPlayer.canPerform(MediaPlayerWrapper.Action.PAUSE));
        mPlayer.start();
        assertTrue(mPlayer.canPerform(MediaPlayerWrapper.Action.PAUSE));
        assertTrue(mPlayer.isPlaying());
        mPlayer.pause();
        assertTrue(mPlayer.isPaused());
    }

    @Test
    public void errorIsTrackedAndForwardedAndANewPlayerKeepsTheListeners() throws Exception {
        mPlayer.setDataSource(URL);
        mPlayer.prepareAsync();
        // Raises an error through the inner player's shadow while it is still preparing, as a
        // failed load would.
        shadowOf(mPlayer.unprotected()).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);

        assertEquals("[error]", mEvents.toString());
        assertSame(MediaPlayerWrapper.State.ERROR, mPlayer.getState());
        // The wrapper remembers the call that was in progress when the error came in.
        assertSame(MediaPlayerWrapper.Action.PREPARE_ASYNC, mPlayer.getLastAction());
        assertFalse(mPlayer.canPerform(MediaPlayerWrapper.Action.SEEK_TO));

        MediaPlayer old = mPlayer.unprotected();
        // Replacing the inner player resets the state to IDLE and clears the remote flag, yet the
        // next prepare on the new player still reaches the listeners from setUp.
        mPlayer.getNewMediaPlayer();
        assertFalse(old == mPlayer.unprotected());
        assertSame(MediaPlayerWrapper.State.IDLE, mPlayer.getState());
        assertFalse(mPlayer.isRemoteDataSource());
        mPlayer.setDataSource(URL);
        mPlayer.prepareAsync();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("[error, prepared]", mEvents.toString());
    }
}
