package org.velreria.app08;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class BlinkTest {
    @Test
    public void restartingDoesNotDoubleTheRateAndStopEndsIt() {
        final int[] ticks = {0};
        Blink blink = new Blink(500, new Runnable() {
            @Override
            public void run() {
                ticks[0]++;
            }
        });
        blink.start();
        blink.start();
        ShadowLooper.idleMainLooper(1600, TimeUnit.MILLISECONDS);
        assertEquals(3, ticks[0]);
        blink.stop();
        ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS);
        assertEquals(3, ticks[0]);
    }
}
