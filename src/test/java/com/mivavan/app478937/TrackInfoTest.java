package com.mivavan.app478937;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.os.AsyncTask;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private final List<Object> results = new ArrayList<>();

    private final StreamInfoTask.Callback streamCallback = new StreamInfoTask.Callback() {
        @Override
        public void onTrackLoaded(StreamMetadata metaData) {
            results.add(metaData);
        }

        @Override
        public void onTrackError(String msg, int provider) {
            results.add(msg + " " + provider);
        }
    };

    private final TrackInfoCallback tagCallback = new TrackInfoCallback() {
        @Override
        public void onInfoLoaded(TrackInfo trackInfo) {
            results.add(trackInfo);
        }
    };

    private void finish(AsyncTask<?, ?, ?> task) throws Exception {
        task.get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void parsesStatisticsPage() {
        StreamMetadata m = StreamInfoTask.parse("<html><meta http-equiv=\"Pragma\" content=\"no-cache\"></head>"
                + "<body>3,1,10,500,2,128,Band - Song, Live &amp; Loud</body></html>");
        assertEquals("3 1 10 500 2 128 Band - Song, Live & Loud", m.currentListeners + " " + m.streamStatus + " "
                + m.peakListeners + " " + m.maxListeners + " " + m.uniqueListeners + " " + m.bitrate + " " + m.getStreamTitle());
        assertNull(StreamInfoTask.parse("<html><body>Not found</body></html>"));
        assertNull(StreamInfoTask.parse("<body>3,1,x,500,2,128,Song</body>"));
    }

    @Test
    public void streamTaskFetchesStatisticsOrReportsUnreachableServer() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            byte[] body = "<html><body>4,1,9,100,3,64,Tune</body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
        try {
            finish(new StreamInfoTask(streamCallback).execute(url));
        } finally {
            server.stop(0);
        }
        StreamMetadata m = (StreamMetadata) results.get(0);
        assertEquals("4 3 64 Tune", m.currentListeners + " " + m.uniqueListeners + " " + m.bitrate + " " + m.getStreamTitle());

        finish(new StreamInfoTask(streamCallback).execute(url));
        assertEquals(url + " -1", results.get(1));
        assertSame(StreamMetadata.empty(), results.get(2));
    }

    @Test
    public void tagTasksReadAssetAndFileTagsOrGiveNull() throws Exception {
        AssetFileDescriptor asset = RuntimeEnvironment.getApplication().getAssets().openFd("audio412078_tone.ogg");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(asset.getFileDescriptor(),
                asset.getStartOffset(), asset.getLength()), METADATA_KEY_ARTIST, "Asset Artist");
        ShadowMediaMetadataRetriever.addMetadata("/sdcard/a.mp3", METADATA_KEY_YEAR, "1999");
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("/sdcard/bad.mp3"), new IllegalArgumentException());

        finish(new AssetInfoTask(tagCallback).execute(asset));
        finish(new FileInfoTask(tagCallback).execute("/sdcard/a.mp3"));
        finish(new FileInfoTask(tagCallback).execute("/sdcard/bad.mp3"));
        assertEquals("Asset Artist", ((TrackInfo) results.get(0)).artist);
        assertEquals("1999", ((TrackInfo) results.get(1)).year);
        assertNull(results.get(2));
    }
}
