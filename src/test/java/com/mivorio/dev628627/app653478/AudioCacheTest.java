/*
 * Drives the audio cache service through started intents that AndroidHost delivers, against a
 * local HTTP server, and checks its records, files and the broadcasts Robolectric records for the
 * application. Each test gets a new host and server in setUp. The server answers by path prefix:
 * /page as text/html, /missing as a 404 with no body, /slow in two halves held apart by latches,
 * and any other path as audio/mpeg with the whole body. The helpers filter the application's
 * recorded broadcasts by action under the shared prefix. That record grows for the whole test, so
 * an index such as get(0) depends on the order of the earlier sends.
 */
package com.mivorio.dev628627.app653478;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

/**
 * The audio cache service with its file downloader, saver, loader and delete task,
 * driven by their intents, and the radio screen's cache connection.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Package prefix with its trailing dot, from which every action and extra name is built; P +
     * "extra.FILE" is the file extra, for example.
     */
    private static final String P = "com.mivorio.dev628627.app653478.";
    /**
     * Only the length matters: downloads are compared byte for byte, and the last progress
     * broadcast must reach 40000.
     */
    private static final byte[] BODY = new byte[40000];

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Counts every request the server handles, so a test can prove a file was answered from the
     * cache or from disk without any fetch.
     */
    private final AtomicInteger hits = new AtomicInteger();
    /**
     * midBody opens once a /slow response has flushed its first half, and release lets that
     * handler write the second half.
     */
    private final CountDownLatch midBody = new CountDownLatch(1);
    private final CountDownLatch release = new CountDownLatch(1);
    private AndroidHost host;
    private AudioCacheService acs;
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        // A new host per test gives new service instances and start ids, and binds the cache
        // service afresh.
        host = new AndroidHost();
        acs = host.service(AudioCacheService.class);
        // Port 0 lets the system pick a free port, and url() reads back the one that was bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            hits.incrementAndGet();
            String path = exchange.getRequestURI().getPath();
            exchange.getResponseHeaders().set("Content-Type", path.startsWith("/page") ? "text/html" : "audio/mpeg");
            boolean missing = path.startsWith("/missing");
            // Length -1 sends no body for the 404, 0 makes the /slow reply chunked so the client
            // cannot know its size ahead, and the others send the exact 40000.
            exchange.sendResponseHeaders(missing ? 404 : 200, missing ? -1 : path.startsWith("/slow") ? 0 : BODY.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (path.startsWith("/slow")) {
                    // Half the body, then wait until the test lets the rest go.
                    out.write(BODY, 0, BODY.length / 2);
                    out.flush();
                    midBody.countDown();
                    // Waits at most 20 seconds, after which the second half is written even if the
                    // test never released it.
                    release.await(20, TimeUnit.SECONDS);
                    out.write(BODY, BODY.length / 2, BODY.length / 2);
                } else if (!missing) {
                    out.write(BODY);
                }
            } catch (InterruptedException e) {
                // Keeps the interrupt flag set for the server's thread instead of swallowing it.
                Thread.currentThread().interrupt();
            }
        });
        server.start();
    }

    @After
    public void tearDown() {
        // Opens the latch before stopping, so that a /slow handler still waiting on it can finish
        // its reply.
        release.countDown();
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Starts the cache service with an action as the app's parts do, and lets it settle. */
    private void send(String action, String extra, String value) {
        // An explicit component is needed, because the host's deliver finds the service class from
        // the intent's component name.
        Intent intent = new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class);
        // The value may be null; SAVE_CACHE and LOAD_CACHE with a null FILENAME use the default
        // file name.
        intent.putExtra(P + "extra." + extra, value);
        app.startService(intent);
        // settle also delivers what the cache service starts in turn, such as the FileDownloader
        // intent, so the whole chain ends before the asserts.
        host.settle();
    }

    /**
     * Exact match on the full action, so "AudioCache.broadcast.ERROR" does not pick up
     * "FileDownloader.broadcast.ERROR".
     */
    private List<Intent> sent(String action) {
        return shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> (P + action).equals(i.getAction())).collect(Collectors.toList());
    }

    /**
     * Keeps the text after the last dot, so P + "AudioCache.broadcast.DOWNLOADED" gives
     * "DOWNLOADED". STATUS_CHANGE is dropped, because it is interleaved with the others and
     * checked on its own by statuses.
     */
    private List<String> actions(String prefix) {
        return shadowOf(app).getBroadcastIntents().stream().map(Intent::getAction)
                .filter(a -> a.startsWith(P + prefix)).map(a -> a.substring(a.lastIndexOf('.') + 1))
                .filter(a -> !a.equals("STATUS_CHANGE")).collect(Collectors.toList());
    }

    /** The statuses broadcast as STATUS_CHANGE for the URI, in order. */
    private List<String> statuses(String uri) {
        return sent("AudioCache.broadcast.STATUS_CHANGE").stream()
                .filter(i -> uri.equals(i.getStringExtra(P + "extra.FILE")))
                .map(i -> i.getStringExtra(P + "extra.STATUS")).collect(Collectors.toList());
    }

    private String extra(Intent intent, String name) {
        return intent.getStringExtra(P + "extra." + name);
    }

    @Test
    public void downloadStreamsIntoTheCacheAndASecondDownloadAnswersFromIt() throws Exception {
        String uri = url("/a.mp3");
        send("DOWNLOAD", "FROM_URI", uri);

        assertEquals(CacheItem.Status.DOWNLOADED, acs.getStatus(uri));
        assertTrue(acs.isCached(uri));
        File file = new File(acs.getFilePath(uri));
        assertEquals(new File(acs.getCacheDirPath()), file.getParentFile());
        assertArrayEquals(BODY, Files.readAllBytes(file.toPath()));
        List<String> downloader = actions("FileDownloader.broadcast.");
        assertEquals("DOWNLOADING", downloader.get(0));
        assertEquals("DOWNLOADED", downloader.get(downloader.size() - 1));
        List<Intent> progress = sent("FileDownloader.broadcast.PROGRESS");
        // The downloader sends DOWNLOADING first and DOWNLOADED last, with PROGRESS in between, so
        // the count of PROGRESS broadcasts is the list size minus those two.
        assertEquals(downloader.size() - 2, progress.size());
        // The last progress reports the full 40000 bytes.
        assertEquals(BODY.length, progress.get(progress.size() - 1).getLongExtra(P + "extra.PROGRESS_BYTES", 0));
        assertEquals(Arrays.asList("DOWNLOADING", "DOWNLOADED"), actions("AudioCache.broadcast."));
        assertEquals(file.getPath(), extra(sent("AudioCache.broadcast.DOWNLOADED").get(0), "TO_PATH"));

        send("DOWNLOAD", "FROM_URI", uri);
        // Still one request: the second DOWNLOAD was answered from the cached file with
        // ALREADY_IN_CACHE.
        assertEquals(1, hits.get());
        assertEquals(file.getPath(), extra(sent("AudioCache.broadcast.ALREADY_IN_CACHE").get(0), "TO_PATH"));
        // Across both sends the URI passes through exactly these four statuses in this order, with
        // no second DOWNLOADING.
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED", "READY"), statuses(uri));
    }

    @Test
    public void deleteRemovesTheFileAndTheItemIsReadyAgain() {
        String uri = url("/a.mp3");
        send("DOWNLOAD", "FROM_URI", uri);
        // The path is read before the delete, so the file can still be checked after its record is
        // reset.
        File file = new File(acs.getFilePath(uri));

        send("DELETE", "FROM_URI", uri);

        assertFalse(file.exists());
        assertFalse(acs.isCached(uri));
        assertEquals(CacheItem.Status.READY, acs.getStatus(uri));
        assertEquals(uri, extra(sent("AudioCache.broadcast.DELETED").get(0), "FROM_URI"));
        assertEquals("READY", statuses(uri).get(statuses(uri).size() - 1));

        // the service destroyed while the file is being deleted
        send("DOWNLOAD", "FROM_URI", uri);
        // Handed straight to onStartCommand without settle, so the deletion is still pending when
        // onDestroy runs next. Idling the main looper then lets any remaining work finish.
        acs.onStartCommand(new Intent(P + "AudioCache.action.DELETE").putExtra(P + "extra.FROM_URI", uri), 0, 1);
        acs.onDestroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(file.exists());
    }

    @Test
    public void saveThenLoadRoundTripsTheRecordsAndAMissingFileIsAnEmptyCache() {
        String uri = "http://example.org/a.mp3";
        // Records are set by hand, with no download, so save and load can be checked field by
        // field.
        acs.setFilePath(uri, "/cache/a.mp3");
        acs.setDownloaded(uri, true);
        acs.setProgressAndStatus(uri, 42, CacheItem.Status.PAUSED);
        // A null file name saves under the default name checked below. The second save writes the
        // same records to given.dat.
        send("SAVE_CACHE", "FILENAME", null);
        send("SAVE_CACHE", "FILENAME", "given.dat");
        // Changed after both saves, so the asserts below can only pass if the load replaced these
        // values.
        acs.setDownloaded(uri, false);
        acs.setStatus(uri, CacheItem.Status.STOPPED);

        send("LOAD_CACHE", "FILENAME", null);

        // The package name without its trailing dot plus "_cache.dat", that is
        // "com.mivorio.dev628627.app653478_cache.dat".
        String defaultName = P.substring(0, P.length() - 1) + "_cache.dat";
        assertTrue(app.getFileStreamPath(defaultName).exists());
        assertEquals(defaultName, acs.loadedFileName);
        CacheItem item = acs.getItem(uri);
        assertTrue(item.downloaded);
        assertEquals(CacheItem.Status.PAUSED, item.status);
        assertEquals(42, item.progress);
        assertEquals("/cache/a.mp3", item.filePath);
        // The loaded map still reports its status changes.
        acs.setStatus(uri, CacheItem.Status.PLAYING);
        assertEquals("PLAYING", statuses(uri).get(statuses(uri).size() - 1));

        // given.dat holds the same records as the default file, so the status is PAUSED again.
        send("LOAD_CACHE", "FILENAME", "given.dat");
        assertEquals("given.dat", acs.loadedFileName);
        assertEquals(CacheItem.Status.PAUSED, acs.getStatus(uri));
        assertEquals(Arrays.asList(defaultName, "given.dat"), sent("AudioCache.broadcast.SAVED").stream()
                .map(i -> extra(i, "FILENAME")).collect(Collectors.toList()));
        assertEquals(Arrays.asList(defaultName, "given.dat"), sent("AudioCache.broadcast.LOADED").stream()
                .map(i -> extra(i, "FILENAME")).collect(Collectors.toList()));

        // A file that is there but cannot be read is an error, and the records stay.
        assertTrue(app.getFileStreamPath("unreadable.dat").mkdirs());
        send("LOAD_CACHE", "FILENAME", "unreadable.dat");
        assertEquals("given.dat", acs.loadedFileName);
        // The error broadcast carries an empty FILE extra, and loadedFileName stays at the last
        // good load.
        assertEquals("", extra(sent("AudioCache.broadcast.ERROR").get(0), "FILE"));
        assertEquals(CacheItem.Status.PAUSED, acs.getStatus(uri));

        // A file not written yet is an empty cache, whose name is taken on.
        send("LOAD_CACHE", "FILENAME", "missing.dat");
        assertEquals("missing.dat", acs.loadedFileName);
        // Loading a file that was never written empties the records.
        assertFalse(acs.containsItem(uri));
    }

    @Test
    public void refusedContentTypeAndHttpErrorKeepNoFile() {
        String page = url("/page.mp3");
        String missing = url("/missing.mp3");
        // /page is refused for its text/html type, and /missing fails with a 404. Both leave the
        // status at ERROR and no file behind.
        send("DOWNLOAD", "FROM_URI", page);
        send("DOWNLOAD", "FROM_URI", missing);

        for (String uri : Arrays.asList(page, missing)) {
            assertEquals(CacheItem.Status.ERROR, acs.getStatus(uri));
            assertFalse(acs.isCached(uri));
            assertFalse(new File(acs.getFilePath(uri)).exists());
        }
        List<Intent> errors = sent("FileDownloader.broadcast.ERROR");
        // Errors are recorded in send order, so index 0 belongs to the page and index 1 to the
        // 404.
        assertEquals("Unacceptable content-type.", extra(errors.get(0), "ERROR_MESSAGE"));
        assertTrue(extra(errors.get(1), "ERROR_MESSAGE").contains("404"));
        assertEquals(2, sent("AudioCache.broadcast.ERROR").size());
        assertTrue(sent("AudioCache.broadcast.DOWNLOADED").isEmpty());
    }

    @Test
    public void anExistingFileIsNotFetchedAgain() throws Exception {
        String uri = url("/a.mp3");
        // Creates a one-byte file at the path the service would use for this URI before any
        // download.
        File file = new File(acs.createFilePath(uri));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(1);
        }

        send("DOWNLOAD", "FROM_URI", uri);

        // No request was made, and the single byte was kept instead of the 40000-byte body.
        assertEquals(0, hits.get());
        assertEquals(1, file.length());
        assertEquals(CacheItem.Status.DOWNLOADED, acs.getStatus(uri));
        assertTrue(acs.isCached(uri));
    }

    @Test
    public void cancelStopsTheDownloadInProgress() throws Exception {
        String uri = url("/slow.mp3");
        // a cancel for another file while nothing downloads is no download of its own
        Intent other = new Intent(P + "FileDownloader.action.CANCEL", null, app, FileDownloader.class);
        // The cancel goes through the host before the download, so it is handled while nothing
        // downloads.
        app.startService(other.putExtra(P + "extra.FROM_URI", url("/other.mp3")));
        host.settle();
        // host.service returns the instance the host holds, or creates one if the earlier cancel
        // made the service stop itself.
        FileDownloader downloader = host.service(FileDownloader.class);
        // Starts a FileDownloader intent that is left in the started queue, not settled, so the
        // test can take it below.
        acs.downloadItem(uri, false, false);
        // The download runs on the downloader's worker while the test goes on.
        downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
        // Waits at most 10 seconds for the server to flush the first half of the body.
        assertTrue(midBody.await(10, TimeUnit.SECONDS));
        // The worker's looper is read from IntentService's field so the test can join its thread
        // later.
        Looper worker = ReflectionHelpers.getField(downloader, "mServiceLooper");

        // The radio's cancel, sent from the cache service's context.
        Intent cancel = new Intent(P + "FileDownloader.action.CANCEL", null, app, FileDownloader.class);
        cancel.putExtra(P + "extra.FROM_URI", uri);
        acs.startService(cancel);
        // Delivers the cancel to the same downloader instance while its worker is still blocked
        // mid-body.
        host.settle();
        // Lets the server finish, so a worker still reading can end.
        release.countDown();
        worker.getThread().join(10000);
        // Runs what the worker posted to the main looper, such as the cancel's status change.
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(worker.getThread().isAlive());
        assertEquals(CacheItem.Status.CANCELLED, acs.getStatus(uri));
        assertFalse(acs.isCached(uri));
        assertFalse(new File(acs.getFilePath(uri)).exists());
        // DOWNLOADED never appears: the status goes from DOWNLOADING straight to CANCELLED.
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "CANCELLED"), statuses(uri));
        assertTrue(sent("FileDownloader.broadcast.ERROR").isEmpty());
        assertTrue(sent("FileDownloader.broadcast.DOWNLOADED").isEmpty());
    }

    @Test
    public void repliesForAnotherFileAreIgnored() {
        acs.setStatus("u", CacheItem.Status.READY);
        // Keeps the current records object so the test can check that no reply replaced it.
        CacheStore cache = acs.cache;
        // Both start their task for mine.dat. The started intents stay queued until settle below.
        acs.startSaving("mine.dat");
        acs.startLoading("mine.dat");
        for (String reply : Arrays.asList("AudioCacheSaver.broadcast.SAVED", "AudioCacheLoader.broadcast.LOADED")) {
            // Replies shaped like the saver's and loader's, but for old.dat, which is not the file
            // asked for.
            Intent intent = new Intent(P + reply).addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(P + "extra.FILENAME", "old.dat");
            intent.putExtra(P + "extra.AUDIO_CACHE", new AudioCacheMap());
            app.sendBroadcast(intent);
        }
        shadowOf(Looper.getMainLooper()).idle();
        // The replies for old.dat changed nothing: same records object, no loaded name, no
        // AudioCache broadcast.
        assertSame(cache, acs.cache);
        assertEquals("", acs.loadedFileName);
        assertTrue(actions("AudioCache.broadcast.").isEmpty());

        // Runs the queued saver and loader for mine.dat, whose replies are accepted.
        host.settle();
        assertEquals(Arrays.asList("SAVED", "LOADED"), actions("AudioCache.broadcast."));
        assertEquals("mine.dat", acs.loadedFileName);
        // The record survives, because the file loaded is the one just saved with it.
        assertEquals(CacheItem.Status.READY, acs.getStatus("u"));
    }

    @Test
    public void radioScreenCacheFileIsWrittenOnFirstUseAndKeepsItsRecords() {
        ActivityController<Radio185958> controller = host.launch();
        // Launching the radio screen loads its own cache file.
        assertEquals("Radio185958_cache.dat", acs.loadedFileName);
        Object connection = ReflectionHelpers.getField(controller.get(), "cacheServiceConnection");
        // The screen's connection was bound exactly once.
        assertEquals(1, shadowOf(app).getBoundServiceConnections().stream().filter(c -> c == connection).count());
        String uri = url("/a.mp3");
        ((AudioCacheService) ReflectionHelpers.getField(controller.get(), "cacheService")).downloadItem(uri, false, false);
        host.settle();

        // Android destroys the service once the screen, its only client, has unbound.
        controller.pause().stop().destroy();
        assertTrue(shadowOf(app).getUnboundServiceConnections().contains(connection));
        // The host does not destroy services on unbind, so the test calls onDestroy as Android
        // would. settle then delivers the save it starts.
        acs.onDestroy();
        host.settle();
        assertTrue(app.getFileStreamPath("Radio185958_cache.dat").exists());

        // A new host on the same application reads the file that was written above.
        AndroidHost next = new AndroidHost();
        next.launch();
        AudioCacheService loaded = next.service(AudioCacheService.class);
        assertEquals(CacheItem.Status.DOWNLOADED, loaded.getStatus(uri));
        assertTrue(loaded.isCached(uri));
    }

    @Test
    public void radioScreenSavesAnotherLoadedFileBeforeLoadingItsOwn() throws Exception {
        String uri = "http://example.org/a.mp3";
        // Radio185958_cache.dat is saved with DOWNLOADED, and other.dat with PAUSED. other.dat is
        // then loaded and changed to STOPPED in memory only.
        acs.setStatus(uri, CacheItem.Status.DOWNLOADED);
        send("SAVE_CACHE", "FILENAME", "Radio185958_cache.dat");
        acs.setStatus(uri, CacheItem.Status.PAUSED);
        send("SAVE_CACHE", "FILENAME", "other.dat");
        send("LOAD_CACHE", "FILENAME", "other.dat");
        acs.setStatus(uri, CacheItem.Status.STOPPED);
        // Clears the record so the asserts see only what the launch broadcasts.
        shadowOf(app).clearBroadcastIntents();

        host.launch();

        // other.dat is saved first, with the in-memory STOPPED, and only then is the screen's own
        // file loaded.
        assertEquals(Arrays.asList("SAVED", "LOADED"), actions("AudioCache.broadcast."));
        assertEquals("other.dat", extra(sent("AudioCache.broadcast.SAVED").get(0), "FILENAME"));
        assertEquals("Radio185958_cache.dat", acs.loadedFileName);
        assertEquals("", acs.pendingFileName);
        // The loaded records are those of the screen's file.
        assertEquals(CacheItem.Status.DOWNLOADED, acs.getStatus(uri));
        try (DataInputStream in = new DataInputStream(app.openFileInput("other.dat"))) {
            // Reads other.dat directly to see the STOPPED it was saved with.
            assertEquals(CacheItem.Status.STOPPED, AudioCacheMap.read(in).getStatus(uri));
        }
    }
}
