package com.mivavan.app478937;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio475482Test {
    @Test
    public void opensFromItsLauncherEntryAndPlaysARowWithoutBlinking() throws Exception {
        Audio475482 screen = OpenAndPlay.check(Audio475482.class, "Audio 475482", "Remote tone");
        for (int i = 0; i < 3; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            assertEquals("no blink while playing", View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        }
    }
}
