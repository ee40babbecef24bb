/*
 * Tests StreamInfoTask's page parsing and its error path, plus FileInfoTask's tag reading under
 * Robolectric shadows. Both callbacks append to one shared list in call order, so assertions read
 * results by index. Each task runs through finish, which waits for the work and then runs the
 * main-thread callbacks before anything is checked.
 */
package com.mivavan.app478937;

import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * Order matters: after a failure the error string lands at index 0 and the metadata at index
     * 1.
     */
    private final List<Object> results = new ArrayList<>();

    private final StreamInfoTask.Callback streamCallback = new StreamInfoTask.Callback() {
        @Override
        public void onTrackLoaded(StreamMetadata metaData) {
            results.add(metaData);
        }

        @Override
        public void onTrackError(String msg, int provider) {
            assertSame(Looper.getMainLooper(), Looper.myLooper()); // screens keep the error on their main thread
            results.add(msg + " " + provider);
        }
    };

    private final TrackInfoCallback tagCallback = new TrackInfoCallback() {
        @Override
        public void onInfoLoaded(TrackInfo trackInfo) {
            results.add(trackInfo);
        }
    };

    /**
     * get() blocks until doInBackground returns; idle() then runs the queued onPostExecute,
     * without which results would still be empty.
     */
    private void finish(AsyncTask<?, ?, ?> task) throws Exception {
        task.get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void parsesStatisticsPage() {
        // Html.fromHtml drops the tags and decodes &amp;, and the split limit of 7 keeps "Band -
        // Song, Live & Loud" whole as the seventh field.
        StreamMetadata m = StreamInfoTask.parse("<html><meta http-equiv=\"Pragma\" content=\"no-cache\"></head>"
                + "<body>3,1,10,500,2,128,Band - Song, Live &amp; Loud</body></html>");
        assertEquals("3 1 10 500 2 128 Band - Song, Live & Loud", m.currentListeners + " " + m.streamStatus + " "
                + m.peakListeners + " " + m.maxListeners + " " + m.uniqueListeners + " " + m.bitrate + " " + m.getStreamTitle());
        // "Not found" splits into one field, fewer than seven, so parse returns null.
        assertNull(StreamInfoTask.parse("<html><body>Not found</body></html>"));
        // The "x" field makes Integer.parseInt throw NumberFormatException, which parse turns into
        // null.
        assertNull(StreamInfoTask.parse("<body>3,1,x,500,2,128,Song</body>"));
    }

    @Test
    public void unreachableStreamServerGivesErrorThenEmpty() throws Exception {
        String url;
        // Port 0 picks a free port that is closed on leaving the try, so connecting throws
        // IOException and gives code -1.
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            url = "http://127.0.0.1:" + closed.getLocalPort() + "/;stream.mp3";
        }
        finish(new StreamInfoTask(streamCallback).execute(url));
        assertEquals(url + " -1", results.get(0));
        assertSame(StreamMetadata.empty(), results.get(1));
    }

    @Test
    public void fileTagsOrNullWhenUnreadable() throws Exception {
        ShadowMediaMetadataRetriever.addMetadata("/sdcard/a.mp3", METADATA_KEY_YEAR, "1999");
        // The registered exception is expected to reach the callback as a null TrackInfo at index
        // 1.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("/sdcard/bad.mp3"), new IllegalArgumentException());
        finish(new FileInfoTask(tagCallback).execute("/sdcard/a.mp3"));
        finish(new FileInfoTask(tagCallback).execute("/sdcard/bad.mp3"));
        assertEquals("1999", ((TrackInfo) results.get(0)).year);
        assertNull(results.get(1));
    }
}
