package com.mivavan.app478937;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Audio447766Test {
    @Test
    public void opensFromItsLauncherEntryAndPlaysARow() throws Exception {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://localhost:8080/tone.ogg"),
                new ShadowMediaPlayer.MediaInfo(125000, 0));
        Application app = RuntimeEnvironment.getApplication();
        Host host = new Host();
        host.bind(AudioService.class, null);
        host.bind(AudioCacheService.class, new Intent("com.mivavan.app478937.AudioCache.action.START", null, app, AudioCacheService.class));
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setComponent(new ComponentName(app, Audio447766.class));
        Audio447766 screen = Robolectric.buildActivity(Audio447766.class, launch).setup().get();
        host.run();
        assertEquals("Audio 447766", screen.getTitle().toString());
        ViewGroup rows = (ViewGroup) screen.recyclerView.getChildAt(0);
        assertEquals(3, rows.getChildCount());
        View row = rows.getChildAt(1);
        assertEquals("Remote tone", ((TextView) row.findViewById(R.id.title)).getText().toString());

        row.performClick();
        host.run();
        assertEquals("Remote tone", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
        assertEquals("2:05", ((TextView) screen.findViewById(R.id.time_total)).getText().toString());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
    }
}
