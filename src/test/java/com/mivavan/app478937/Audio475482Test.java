/*
 * Checks that a row started on the Audio475482 screen keeps its current-time label shown while it
 * plays. Each track is given a length of 2:05, the second row is clicked, and the label is checked
 * three times at 250 ms steps.
 */
package com.mivavan.app478937;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class Audio475482Test {
    @Rule
    public final Host host = new Host();

    @Test
    public void playsARowWithoutBlinking() throws Exception {
        // The media player gets 125000 ms, which is 2:05, for every source, with no preparation
        // delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(125000, 0));
        Audio475482 screen = host.open(Audio475482.class);
        ((ViewGroup) ((ViewGroup) screen.findViewById(R.id.recycler)).getChildAt(0)).getChildAt(1).performClick();
        host.run();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("playing", View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        // Three 250 ms steps cover 750 ms of play, and the label must be VISIBLE after each one.
        for (int i = 0; i < 3; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            assertEquals("no blink while playing", View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        }
    }
}
