package com.mivavan.app478937;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Audio601024Test {
    @Test
    public void opensFromItsLauncherEntryAndPlaysARow() throws Exception {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://localhost:8080/tone.ogg"), new ShadowMediaPlayer.MediaInfo(125000, 0));
        Application app = RuntimeEnvironment.getApplication();
        Host host = new Host();
        host.bind(AudioService.class, null);
        host.bind(AudioCacheService.class, new Intent("com.mivavan.app478937.AudioCache.action.START", null, app, AudioCacheService.class));
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setComponent(new ComponentName(app, Audio601024.class));
        Audio601024 screen = Robolectric.buildActivity(Audio601024.class, launch).setup().get();
        host.run();
        assertEquals("Tone Radio", screen.getTitle().toString());
        ViewGroup rows = (ViewGroup) screen.recyclerView.getChildAt(0);
        assertEquals(3, rows.getChildCount());
        assertEquals("Radio stream", ((TextView) rows.getChildAt(2).findViewById(R.id.title)).getText().toString());

        rows.getChildAt(1).performClick();
        host.run();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertEquals("Remote radio tone", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
        assertEquals("2:05", ((TextView) screen.findViewById(R.id.time_total)).getText().toString());
        assertEquals("0:02", ((TextView) screen.findViewById(R.id.time_current)).getText().toString());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
    }
}
