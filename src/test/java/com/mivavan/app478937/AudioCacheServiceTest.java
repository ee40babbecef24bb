/*
 * Drives AudioCacheService against a local HTTP server that answers every path with the same
 * 5000-byte body. Paths starting with /slow hold the answer until the release latch opens, and
 * paths starting with /err answer 500. A local broadcast receiver records each cache and
 * downloader broadcast as "ACTION:FILE". The worker services that the code starts are run by hand
 * through runNext, and finish or await poll until their work and broadcasts are done. Each service
 * the tests create is destroyed in tearDown.
 */
package com.mivavan.app478937;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * The extra names used here are this prefix plus a suffix, e.g. X + "FILE".
     */
    static final String X = "com.mivavan.app478937.extra.";
    /**
     * All zeros, and served as-is, so a download's copy must match it byte for byte.
     */
    static final byte[] TRACK = new byte[5000];
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Opened in tearDown, so a /slow request still waiting there cannot keep the server from
     * stopping.
     */
    final CountDownLatch release = new CountDownLatch(1);
    final List<String> heard = new ArrayList<>();
    final List<AudioCacheService> services = new ArrayList<>();
    HttpServer server;
    String base;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which base then records.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (path.startsWith("/slow")) {
                try {
                    // Waits at most 5 s, so a download of a /slow path stays in DOWNLOADING until
                    // the test opens the latch.
                    release.await(5, TimeUnit.SECONDS);
                } catch (InterruptedException ignored) {
                }
            }
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // A length of -1 sends the 500 with no body. A 200 declares exactly TRACK.length
            // bytes.
            exchange.sendResponseHeaders(path.startsWith("/err") ? 500 : 200, path.startsWith("/err") ? -1 : TRACK.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (!path.startsWith("/err")) out.write(TRACK);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        IntentFilter filter = new IntentFilter();
        // Only AudioCache's own DOWNLOADED is heard, not FileDownloader's DOWNLOADED.
        // FileDownloader's CANCELLED is heard.
        for (String a : new String[]{"AudioCache.broadcast.ERROR", "AudioCache.broadcast.DELETED", "AudioCache.broadcast.DOWNLOADED", "FileDownloader.broadcast.CANCELLED"})
            filter.addAction("com.mivavan.app478937." + a);
        // The broadcasts carry CATEGORY_DEFAULT, and an intent only matches a filter that lists
        // all of its categories.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The regex drops everything up to the last dot, so
                // "...AudioCache.broadcast.ERROR" becomes "ERROR". A missing FILE extra shows as
                // "null".
                heard.add(intent.getAction().replaceAll(".*\\.", "") + ":" + intent.getStringExtra(X + "FILE"));
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // Opened before the services and server go down, so a blocked /slow handler returns first.
        release.countDown();
        for (AudioCacheService s : services) s.onDestroy();
        server.stop(0);
    }

    /**
     * Gives a service already switched to cacheFile, with the worker started by the switch run to
     * its end and its broadcasts discarded. Each test then hears only its own broadcasts.
     */
    AudioCacheService service(String cacheFile) throws Exception {
        AudioCacheService s = Robolectric.buildService(AudioCacheService.class).create().get();
        services.add(s);
        // as the screen's cacheServiceConnection does once bound
        s.switchToCache(cacheFile);
        // The switch must have started a service, or runNext's assertNotNull fails.
        finish(runNext());
        heard.clear();
        return s;
    }

    /** Runs the next service that the code started, as the system would. */
    ServiceController<? extends Service> runNext() throws Exception {
        // Each call takes the next queued start request off Robolectric's list, so repeated calls
        // walk through the starts in order.
        Intent intent = shadowOf(app).getNextStartedService();
        assertNotNull(intent);
        Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        // Delivers the intent with flags 0 and start id 1, as a first start would.
        return Robolectric.buildService(type, intent).create().startCommand(0, 1);
    }

    /** Waits until the worker service has handled its intent and its broadcasts are delivered. */
    static void finish(ServiceController<? extends Service> worker) throws Exception {
        // The worker counts as done once it has stopped itself. The idle then delivers what it
        // posted to the main thread.
        await(() -> shadowOf(worker.get()).isStoppedBySelf());
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void await(BooleanSupplier done) throws Exception {
        // Up to 1500 checks of 10 ms each, about 15 s. Each check runs the main looper so posted
        // broadcasts and callbacks can change the state being polled.
        for (int i = 0; i < 1500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Builds an explicit start intent for the service, such as action
     * "...AudioCache.action.DOWNLOAD" with the url in FROM_URI and AUTOPLAY off.
     */
    Intent command(String action, String url) {
        return new Intent("com.mivavan.app478937.AudioCache.action." + action, null, app, AudioCacheService.class)
                .putExtra(X + "FROM_URI", url).putExtra(X + "AUTOPLAY", false);
    }

    NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void downloadSaveLoadAndDelete() throws Exception {
        AudioCacheService s = service("t1.dat");
        String url = base + "/track.mp3";
        s.onStartCommand(command("DOWNLOAD", url), 0, 1);
        // The download notification is posted as soon as the command is taken, before any byte
        // arrives.
        assertNotNull(shadowOf(notifications()).getNotification(R.id.audio_download_notification));
        // Starts the downloader, whose work runs in the background, so the state is polled next.
        runNext();
        await(() -> s.getItem(url).state == CacheItem.CacheItemState.DOWNLOADED);
        String path = s.getItemPath(url);
        assertArrayEquals(TRACK, Files.readAllBytes(new File(path).toPath()));
        assertTrue(s.hasItemFile(url));
        assertEquals(0, shadowOf(notifications()).size());
        // the last download's end saves the cache file
        finish(runNext());
        assertTrue(app.getFileStreamPath("t1.dat").exists());
        // The first service is destroyed and dropped from the list, so tearDown does not destroy
        // it twice.
        s.onDestroy();
        services.remove(s);
        // With null registered under t1.dat, the next service must get the item back from the
        // saved file.
        AudioCacheService.registerCache("t1.dat", null);

        AudioCacheService loaded = service("t1.dat");
        await(() -> loaded.hasItemFile(url));
        assertEquals(path, loaded.getItemPath(url));
        loaded.onStartCommand(command("DELETE", url), 0, 1);
        await(() -> !new File(path).exists() && !loaded.hasItemFile(url));
        // Deleting removes the copy but keeps the item, now READY.
        assertEquals(CacheItem.CacheItemState.READY, loaded.getItem(url).state);
        assertTrue(heard.contains("DELETED:null"));
    }

    @Test
    public void cancelStopsRunningDownload() throws Exception {
        AudioCacheService s = service("t2.dat");
        String url = base + "/slow.mp3";
        // The /slow path keeps the server answer pending, so the download can be cancelled while
        // it runs.
        s.downloadItem(url);
        ServiceController<? extends Service> downloader = runNext();
        await(() -> s.getItem(url).state == CacheItem.CacheItemState.DOWNLOADING);
        s.cancelDownload(url);
        // The cancel request that cancelDownload queued is handed to the same running downloader,
        // as start id 2.
        downloader.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        assertTrue(shadowOf(downloader.get()).isStoppedBySelf());
        downloader.destroy();
        // Lets the held response finish, so the background download sees the cancel and stops.
        release.countDown();
        // one CANCELLED from the cancel request, one when the running download stops
        await(() -> heard.size() == 2);
        assertEquals(CacheItem.CacheItemState.CANCELLED, s.getItem(url).state);
        // The partial copy is removed.
        assertFalse(new File(s.getItemPath(url)).exists());
        assertEquals(0, shadowOf(notifications()).size());

        // a cancel with no extras at all
        heard.clear();
        // Needs no FROM_URI, so the CANCELLED broadcast carries no FILE and shows as
        // "CANCELLED:null".
        Robolectric.buildService(FileDownloader.class, new Intent("com.mivavan.app478937.FileDownloader.action.CANCEL")).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("CANCELLED:null", heard.get(0));
    }

    @Test
    public void failedDownloads() throws Exception {
        AudioCacheService s = service("t3.dat");
        String url = base + "/err.mp3";
        // True means the download was queued.
        assertTrue(s.downloadItem(url));
        runNext();
        await(() -> s.getItem(url).state == CacheItem.CacheItemState.ERROR);
        // The ERROR broadcast's FILE extra starts with the HTTP status, here "HTTP 500".
        assertTrue(heard.get(0), heard.get(0).startsWith("ERROR:HTTP 500"));
        assertFalse(new File(s.getItemPath(url)).exists());

        // no network: nothing is queued and no downloader starts
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        String other = base + "/track.mp3";
        // With no active network, downloadItem reports false.
        assertFalse(s.downloadItem(other));
        assertEquals(0, shadowOf(notifications()).size());
        assertFalse(s.containsItem(other));
        // The only start still queued is the saver left by the failed download, and after it the
        // queue is empty.
        assertEquals(AudioCacheSaver.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void downloadForAnotherCacheFileUpdatesThatFile() throws Exception {
        service("t4.dat");
        String url = "http://127.0.0.1/b.mp3";
        // The DOWNLOADED from the downloader names old.dat, not the service's current t4.dat.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("com.mivavan.app478937.FileDownloader.broadcast.DOWNLOADED")
                .addCategory(Intent.CATEGORY_DEFAULT).putExtra(X + "FROM_URI", url).putExtra(X + "TO_PATH", "/x/b.mp3")
                .putExtra(X + "AUDIO_CACHE_FILENAME", "old.dat"));
        shadowOf(Looper.getMainLooper()).idle();
        // The broadcast made the service start a saver, which is run to its end before old.dat is
        // read.
        finish(runNext());
        AudioCacheMap saved = AudioCacheMap.load(app.getFileStreamPath("old.dat"), 10);
        assertTrue(saved.hasFile(url));
        assertEquals("/x/b.mp3", saved.getItemPath(url));
        // Only the cache's own DOWNLOADED is heard, since the receiver does not listen for the
        // downloader's.
        assertEquals("[DOWNLOADED:null]", heard.toString());
    }
}
