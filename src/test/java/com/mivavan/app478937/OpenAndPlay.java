package com.mivavan.app478937;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The open-and-play job that each audio screen's test runs. */
final class OpenAndPlay {
    /**
     * Opens the screen from its launcher entry, checks its title and its three rows, plays the
     * second row (the remote track, 2:05 long) and checks that the controls show it playing.
     */
    static <A extends Activity> A check(Class<A> type, String title, String remoteTitle) throws Exception {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://localhost:8080/tone.ogg"), new ShadowMediaPlayer.MediaInfo(125000, 0));
        Host host = new Host();
        A screen = host.open(type);
        assertEquals(title, screen.getTitle().toString());
        ViewGroup rows = (ViewGroup) ((ViewGroup) screen.findViewById(R.id.recycler)).getChildAt(0);
        assertEquals(3, rows.getChildCount());
        assertEquals(remoteTitle, text(rows.getChildAt(1), R.id.title));

        rows.getChildAt(1).performClick();
        host.run();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertEquals(remoteTitle, text(screen.getWindow().getDecorView(), R.id.track_title));
        assertEquals("2:05", text(screen.getWindow().getDecorView(), R.id.time_total));
        assertEquals("0:02", text(screen.getWindow().getDecorView(), R.id.time_current));
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        return screen;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
