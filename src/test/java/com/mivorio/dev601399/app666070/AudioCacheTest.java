package com.mivorio.dev601399.app666070;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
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
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * The download cache: AudioCacheService with FileDownloader and its loader, saver and deleter,
 * against a server on loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Prefix for every action and extra name; intent(), waitFor and wasReceived prepend it, so
     * tests pass only the short names.
     */
    private static final String P = "com.mivorio.dev601399.app666070.";
    /**
     * Body for every handler; its 3000-byte length lets /cut.mp3 and /slow.mp3 send the first 1000
     * bytes and hold back the other 2000.
     */
    private static final byte[] TRACK = new byte[3000];
    /**
     * Only these actions reach the receiver; waitFor on any other action times out even if it is
     * broadcast.
     */
    private static final String[] WATCHED = {
            "AudioCache.broadcast.DOWNLOADED", "AudioCache.broadcast.ALREADY_IN_CACHE",
            "AudioCache.broadcast.DELETED", "AudioCache.broadcast.ERROR", "AudioCache.broadcast.SAVED",
            "AudioCache.broadcast.LOADED", "AudioCache.broadcast.DOWNLOADING",
            "FileDownloader.broadcast.DOWNLOADED", "FileDownloader.broadcast.CANCELLED", "FileDownloader.broadcast.ERROR",
            "AudioCacheSaver.broadcast.SAVED", "AudioCacheLoader.broadcast.FILE_NOT_FOUND"};

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled on the main looper; waitFor removes what it matches while wasReceived only reads, and
     * tests clear it to drop earlier broadcasts of an action they wait for again.
     */
    private final List<Intent> received = new ArrayList<>();
    /**
     * Every controller from create(), so tearDown can destroy them; a test that destroys one
     * itself must remove it first.
     */
    private final List<ServiceController<? extends Service>> services = new ArrayList<>();
    /**
     * One-shot gates for /slow.mp3: the handler counts this down once the first 1000 bytes are
     * flushed, then blocks on slowRelease until the test lets it send the rest.
     */
    private final CountDownLatch slowHalfSent = new CountDownLatch(1);
    private final CountDownLatch slowRelease = new CountDownLatch(1);
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };
    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws IOException {
        Arrays.fill(TRACK, (byte) 7);
        // Port 0 lets the system pick a free port; base is built from the real port once the
        // server has started.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A pool rather than one thread, so a /slow.mp3 handler blocked on slowRelease does not
        // hold up the other paths.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/track.mp3", exchange -> respond(exchange, 200, "audio/mpeg", TRACK));
        server.createContext("/other.mp3", exchange -> respond(exchange, 200, "audio/mpeg", TRACK));
        // /page.mp3 answers 200 with a non-audio type and /broken.mp3 answers 500; the failure
        // test expects each to end in an AudioCache ERROR broadcast.
        server.createContext("/page.mp3", exchange -> respond(exchange, 200, "text/html", TRACK));
        server.createContext("/broken.mp3", exchange -> respond(exchange, 500, "text/plain", TRACK));
        server.createContext("/cut.mp3", exchange -> {
            // the connection closes mid-body, before the chunked body's end
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // A length of 0 selects chunked encoding, so the client has no Content-Length and sees
            // the cut only as a body that never ends properly.
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write(TRACK, 0, 1000);
            exchange.getResponseBody().flush();
            throw new IllegalStateException("cut");
        });
        server.createContext("/slow.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // The full length is declared, so the client keeps reading for the last 2000 bytes
            // until slowRelease opens or its 10-second wait runs out.
            exchange.sendResponseHeaders(200, TRACK.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(TRACK, 0, 1000);
                out.flush();
                slowHalfSent.countDown();
                slowRelease.await(10, TimeUnit.SECONDS);
                out.write(TRACK, 1000, TRACK.length - 1000);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        IntentFilter filter = new IntentFilter();
        for (String action : WATCHED) {
            filter.addAction(P + action);
        }
        // IntentFilter.match needs every category of an intent to be in the filter, so broadcasts
        // carrying CATEGORY_DEFAULT still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Local broadcasts are delivered on the main looper, which is why waitFor idles it.
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        // Opened first, so a /slow.mp3 handler is not left blocked for up to 10 seconds while the
        // server stops.
        slowRelease.countDown();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        for (ServiceController<? extends Service> service : services) {
            service.destroy();
        }
        server.stop(0);
    }

    /**
     * Declares the exact body length, so these responses carry a Content-Length.
     */
    private static void respond(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * Builds the service and runs onCreate only; starting it is left to the caller.
     */
    private <T extends Service> ServiceController<T> create(Class<T> type, Intent intent) {
        ServiceController<T> controller = Robolectric.buildService(type, intent).create();
        services.add(controller);
        return controller;
    }

    /**
     * Created with no intent and not started; tests call onStartCommand or its methods directly.
     */
    private AudioCacheService cacheService() {
        return create(AudioCacheService.class, null).get();
    }

    /**
     * Starts the next service that the code under test started, which must be of that type.
     */
    private <T extends Service> ServiceController<T> startNext(Class<T> type) {
        // Each call consumes one entry from the queue of started services, so successive calls see
        // the starts in the order they were made.
        Intent intent = shadowOf(app).getNextStartedService();
        assertNotNull(intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return create(type, intent).startCommand(0, 1);
    }

    private static Intent intent(String action, String extra, String value) {
        return new Intent(P + action).putExtra(P + "extra." + extra, value);
    }

    /**
     * Runs the main looper until the local broadcast arrives, and takes it.
     */
    private Intent waitFor(String action) throws InterruptedException {
        // 500 passes with a 20 ms sleep give about 10 seconds before the test fails.
        for (int i = 0; i < 500; i++) {
            // Delivers broadcasts that worker threads posted to the main looper since the last
            // pass.
            shadowOf(Looper.getMainLooper()).idle();
            for (Iterator<Intent> it = received.iterator(); it.hasNext(); ) {
                Intent intent = it.next();
                if (intent.getAction().equals(P + action)) {
                    // Removed so a later waitFor for the same action needs a new broadcast.
                    it.remove();
                    return intent;
                }
            }
            Thread.sleep(20);
        }
        fail("no " + action);
        // Never reached, since fail throws; it only satisfies the compiler.
        return null;
    }

    /**
     * Does not idle the looper, so it sees only broadcasts already delivered.
     */
    private boolean wasReceived(String action) {
        for (Intent intent : received) {
            if (intent.getAction().equals(P + action)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void downloadLandsInTheCacheAndStartsTheAutoplayIntent() throws Exception {
        AudioCacheService service = cacheService();
        String url = base + "/track.mp3";
        // Given the app package so the PendingIntent resolves; after the download it must be the
        // next service started.
        Intent play = new Intent(P + "audio.action.PLAY").setPackage(app.getPackageName());
        Intent download = intent("AudioCache.action.DOWNLOAD", "FROM_URI", url)
                .putExtra(P + "extra.AUTOPLAY", true)
                .putExtra(P + "extra.AUTOPLAY_INTENT", PendingIntent.getService(app, 0, play, PendingIntent.FLAG_IMMUTABLE));
        service.onStartCommand(download, 0, 1);
        // The service must start a FileDownloader next; running it here performs the fetch from
        // the local server.
        startNext(FileDownloader.class);

        Intent downloaded = waitFor("AudioCache.broadcast.DOWNLOADED");
        // The local path is derived from the URL alone and must equal the path the broadcast
        // reports.
        String path = service.getLocalPath(url);
        assertEquals(path, downloaded.getStringExtra(P + "extra.TO_PATH"));
        assertEquals(service.getCacheDirectory(), new File(path).getParent());
        assertArrayEquals(TRACK, Files.readAllBytes(new File(path).toPath()));
        assertTrue(service.hasFile(url));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(url).status);
        assertEquals(play.getAction(), shadowOf(app).getNextStartedService().getAction());
        // The foreground started for the download has ended once it completes.
        assertTrue(shadowOf(service).isForegroundStopped());

        // Asked again, the file in the cache is used: no fetch, no notification left behind.
        assertTrue(service.download(url));
        // Already in the cache: status becomes READY, ALREADY_IN_CACHE is broadcast and no
        // downloader is started.
        waitFor("AudioCache.broadcast.ALREADY_IN_CACHE");
        assertEquals(CacheItem.Status.READY, service.getItem(url).status);
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(shadowOf(service).isForegroundStopped());

        // Given a folder, the downloader names the file after the URL.
        received.clear();
        // Called on onHandleIntent directly; with a folder as TO_PATH the file takes the URL's
        // last segment, here other.mp3.
        create(FileDownloader.class, null).get().onHandleIntent(new Intent()
                .putExtra(P + "extra.FROM_URI", base + "/other.mp3").putExtra(P + "extra.TO_PATH", app.getCacheDir().getPath()));
        assertEquals(new File(app.getCacheDir(), "other.mp3").getAbsolutePath(),
                waitFor("FileDownloader.broadcast.DOWNLOADED").getStringExtra(P + "extra.TO_PATH"));
    }

    @Test
    public void downloadFinishedAfterACacheFileSwitchIsRecordedInItsOwnFile() throws Exception {
        AudioCacheService service = cacheService();
        String url = base + "/track.mp3";
        // Switching the cache file starts a loader; before.cache does not exist yet, hence
        // FILE_NOT_FOUND.
        service.setCacheFile("before.cache");
        startNext(AudioCacheLoader.class);
        waitFor("AudioCacheLoader.broadcast.FILE_NOT_FOUND");
        assertTrue(service.download(url));
        // The downloader request is held back, so the download is still pending when the cache
        // file changes.
        Intent request = shadowOf(app).getNextStartedService();
        // The switch starts a saver and then a loader for after.cache, which does not exist
        // either.
        service.setCacheFile("after.cache");
        startNext(AudioCacheSaver.class);
        waitFor("AudioCacheSaver.broadcast.SAVED");
        startNext(AudioCacheLoader.class);
        waitFor("AudioCacheLoader.broadcast.FILE_NOT_FOUND");

        // Only now does the held request run, after the switch.
        create(FileDownloader.class, request).startCommand(0, 1);
        waitFor("FileDownloader.broadcast.DOWNLOADED");
        // The downloader's result goes through AudioCacheUpdater, which raises the AudioCache
        // DOWNLOADED broadcast.
        startNext(AudioCacheUpdater.class);
        assertEquals(url, waitFor("AudioCache.broadcast.DOWNLOADED").getStringExtra(P + "extra.FROM_URI"));
        // The current map, for after.cache, does not get the item.
        assertFalse(service.containsItem(url));
        // Registering null drops the map kept in memory, so load must read before.cache from disk.
        AudioCacheService.registerCacheMap("before.cache", null);
        AudioCacheMap before = AudioCacheLoader.load(app, "before.cache");
        assertTrue(before.hasFile(url));
        assertEquals(CacheItem.Status.DOWNLOADED, before.getStatus(url));
        assertTrue(new File(before.getLocalPath(url)).exists());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        AudioCacheService service = cacheService();
        String url = base + "/track.mp3";
        // The file is planted and marked present by hand, so no download is needed before the
        // delete.
        File file = new File(service.getLocalPath(url));
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), TRACK);
        service.setHasFile(url, true);

        service.onStartCommand(intent("AudioCache.action.DELETE", "FROM_URI", url), 0, 1);
        assertEquals(file.getAbsolutePath(), waitFor("AudioCache.broadcast.DELETED").getStringExtra(P + "extra.TO_PATH"));
        assertFalse(file.exists());
        assertFalse(service.hasFile(url));
        // After the delete the item stays in the map with status READY and no file.
        assertEquals(CacheItem.Status.READY, service.getItem(url).status);
    }

    @Test
    public void savedCacheIsLoadedBackAndASharedCacheFileIsMergedOnce() throws Exception {
        String track = base + "/track.mp3";
        String shared = base + "/other.mp3";
        String gathered = base + "/slow.mp3";
        // The controller is kept so this service can be destroyed mid-test.
        ServiceController<AudioCacheService> firstController = create(AudioCacheService.class, null);
        AudioCacheService first = firstController.get();
        first.setCacheFile("saved.cache");
        startNext(AudioCacheLoader.class);
        waitFor("AudioCacheLoader.broadcast.FILE_NOT_FOUND");
        first.setHasFile(track, true);
        // Volume 7 and DOWNLOADED must survive the save and load below.
        first.setVolumeAndStatus(track, 7, CacheItem.Status.DOWNLOADED);
        // SAVE_CACHE starts a saver; the service then broadcasts SAVED with the file name.
        first.onStartCommand(intent("AudioCache.action.SAVE_CACHE", "FILENAME", "saved.cache"), 0, 1);
        startNext(AudioCacheSaver.class);
        assertEquals("saved.cache", waitFor("AudioCache.broadcast.SAVED").getStringExtra(P + "extra.FILENAME"));

        // A map written under shared.cache by running the saver directly, for the merge later.
        AudioCacheMap sharedMap = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        sharedMap.setHasFile(shared, true);
        AudioCacheService.registerCacheMap("shared.cache", sharedMap);
        create(AudioCacheSaver.class, null).get().onHandleIntent(
                new Intent().putExtra(P + "extra.FILENAME", "shared.cache"));
        waitFor("AudioCacheSaver.broadcast.SAVED");
        // As in a new process: neither the service nor the maps are in memory any more.
        String savedPath = first.getLocalPath(track);
        // Removed from the list first so tearDown does not destroy it a second time.
        services.remove(firstController);
        firstController.destroy();
        AudioCacheService.registerCacheMap("saved.cache", null);
        AudioCacheService.registerCacheMap("shared.cache", null);

        AudioCacheService second = cacheService();
        // Set before the load: the check below shows that loading saved.cache keeps an entry the
        // file does not have.
        second.setStatus(gathered, CacheItem.Status.QUEUED);
        second.setCacheFile("saved.cache");
        startNext(AudioCacheLoader.class);
        waitFor("AudioCache.broadcast.LOADED");
        CacheItem loaded = second.getItem(track);
        assertTrue(loaded.downloaded);
        assertEquals(CacheItem.Status.DOWNLOADED, loaded.status);
        assertEquals(7, loaded.volume);
        assertEquals(savedPath, loaded.filePath);
        assertEquals(CacheItem.Status.QUEUED, second.getItem(gathered).status);

        // Merging loads shared.cache into the current map and keeps the entries already there.
        second.mergeCacheFile("shared.cache");
        startNext(AudioCacheLoader.class);
        assertEquals("shared.cache", waitFor("AudioCache.broadcast.LOADED").getStringExtra(P + "extra.FILENAME"));
        assertTrue(second.hasFile(shared));
        assertTrue(second.hasFile(track));
        // The merged file is deleted off the main thread, so this polls up to 100 times 20 ms,
        // about 2 seconds.
        for (int i = 0; i < 100 && app.getFileStreamPath("shared.cache").exists(); i++) {
            Thread.sleep(20);
        }
        assertFalse(app.getFileStreamPath("shared.cache").exists());
        // The file is gone now, so a second merge starts no loader.
        second.mergeCacheFile("shared.cache");
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void cancelStopsTheRunningDownloadOnly() throws Exception {
        AudioCacheService service = cacheService();
        String slow = base + "/slow.mp3";
        String track = base + "/track.mp3";
        service.onStartCommand(intent("AudioCache.action.DOWNLOAD", "FROM_URI", slow), 0, 1);
        ServiceController<FileDownloader> downloader = startNext(FileDownloader.class);
        // The handler has flushed 1000 of 3000 bytes, so the download is mid-body when cancelled.
        assertTrue(slowHalfSent.await(10, TimeUnit.SECONDS));
        waitFor("AudioCache.broadcast.DOWNLOADING");

        // The cancel arrives as a started-service intent; it is handed to the running downloader
        // with start id 2.
        service.cancelDownload(slow);
        downloader.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        // The handler is released only after the cancel request has been delivered.
        slowRelease.countDown();
        waitFor("FileDownloader.broadcast.CANCELLED");
        // The same downloader takes the next request and finishes it.
        service.onStartCommand(intent("AudioCache.action.DOWNLOAD", "FROM_URI", track), 0, 2);
        downloader.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 3);
        waitFor("AudioCache.broadcast.DOWNLOADED");

        // A cancelled download must not also be reported as an error.
        assertFalse(wasReceived("FileDownloader.broadcast.ERROR"));
        assertEquals(CacheItem.Status.CANCELLED, service.getItem(slow).status);
        // The partly written file is removed on cancel.
        assertFalse(new File(service.getLocalPath(slow)).exists());
        assertTrue(service.hasFile(track));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void failedDownloadsAreReportedWithTheirUri() throws Exception {
        AudioCacheService service = cacheService();
        // No URI: nothing to fetch, and the service does not go foreground.
        service.onStartCommand(new Intent(P + "AudioCache.action.DOWNLOAD"), 0, 1);
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(shadowOf(service).getLastForegroundNotification());
        // A downloader request without a destination.
        create(FileDownloader.class, null).get().onHandleIntent(
                new Intent().putExtra(P + "extra.FROM_URI", base + "/track.mp3"));
        // The missing TO_PATH is reported with the app's invalid-parameters string.
        assertEquals(app.getString(R.string.error_invalid_parameters),
                waitFor("FileDownloader.broadcast.ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));

        // Three server failures: wrong content type, HTTP 500, and a chunked body cut after 1000
        // bytes; each must leave status ERROR, no file and no foreground.
        for (String url : new String[]{base + "/page.mp3", base + "/broken.mp3", base + "/cut.mp3"}) {
            service.onStartCommand(intent("AudioCache.action.DOWNLOAD", "FROM_URI", url), 0, 2);
            startNext(FileDownloader.class);
            Intent error = waitFor("AudioCache.broadcast.ERROR");
            assertEquals(url, error.getStringExtra(P + "extra.FILE"));
            assertNotNull(error.getStringExtra(P + "extra.ERROR_MESSAGE"));
            assertEquals(CacheItem.Status.ERROR, service.getItem(url).status);
            assertFalse(new File(service.getLocalPath(url)).exists());
            assertTrue(shadowOf(service).isForegroundStopped());
        }

        // One that fails after a switch to another cache file ends the foreground too.
        service.setCacheFile("first.cache");
        startNext(AudioCacheLoader.class);
        // The request is held back, so it fails only after the switch to second.cache.
        assertTrue(service.download(base + "/broken.mp3"));
        Intent request = shadowOf(app).getNextStartedService();
        service.setCacheFile("second.cache");
        // Cleared so the wait below matches only this downloader's error.
        received.clear();
        create(FileDownloader.class, request).startCommand(0, 1);
        waitFor("FileDownloader.broadcast.ERROR");
        assertTrue(shadowOf(service).isForegroundStopped());
    }
}
