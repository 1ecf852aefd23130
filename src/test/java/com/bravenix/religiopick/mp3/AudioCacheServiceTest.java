/*
 * Tests AudioCacheService against a local HTTP server on a free port. The server sends 50000 bytes
 * of audio, an HTML page for paths ending in .html, a bodiless 404 for paths containing "missing",
 * and, for "slow" paths, a body that stops after 1000 bytes until the gate opens. Each broadcast
 * the receiver is registered for becomes a short string in events, so a test can check the order
 * of statuses per key and the progress, saved, loaded and deleted notices. Jobs start through
 * intents or direct calls, and host.await waits for a condition before the cache, its definition
 * files and the files on disk are checked.
 */
package com.bravenix.religiopick.mp3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

/** AudioCacheService's jobs, run by its intents and calls through the download, saver, loader and updater services. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Prefix shared by the service's actions, extras and broadcasts; every action and extra name
     * in these tests is built on it.
     */
    private static final String P = "com.bravenix.religiopick.mp3.";
    /**
     * Body of every audio response. setUp fills it with 7s, so a cached file must match it byte
     * for byte, and its length gives the expected final event, PROGRESS 50000/50000.
     */
    private static final byte[] AUDIO = new byte[50000];

    private final List<String> events = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Keeps only the last dot-separated part of the action, so
            // ...AudioCache.broadcast.SAVED is stored as SAVED.
            String kind = intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
            // A status change becomes "<key> <status>", for example the download's address
            // followed by QUEUED, which statuses() then filters by key.
            if (kind.equals("STATUS_CHANGE")) kind = intent.getStringExtra(P + "extra.FILE") + " " + intent.getStringExtra(P + "extra.STATUS");
            // Progress gets its byte counts appended, with -1 for a missing extra; a finished
            // download gives PROGRESS 50000/50000.
            if (kind.equals("PROGRESS")) kind += " " + intent.getLongExtra(P + "extra.PROGRESS_BYTES", -1) + "/" + intent.getLongExtra(P + "extra.TOTAL_BYTES", -1);
            events.add(kind);
        }
    };
    /**
     * Stays closed until a test or tearDown counts it down, which holds a slow response after its
     * first 1000 bytes.
     */
    private final CountDownLatch gate = new CountDownLatch(1);
    /**
     * Counts every request the server gets, so a test can prove a cached file was not fetched
     * again.
     */
    private final AtomicInteger hits = new AtomicInteger();
    private HttpServer server;
    private Host host;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        Arrays.fill(AUDIO, (byte) 7);
        // Port 0 lets the system pick a free port; url() reads it back from the server's address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool gives each request its own thread, so a slow response blocked on the gate
        // does not hold up other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            hits.incrementAndGet();
            // Paths ending in .html get an HTML content type, which the download must reject; all
            // others are served as audio/mpeg.
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            // The 404 is sent with length -1, meaning no body; otherwise the full length is
            // announced up front, so even a slow response declares 50000 bytes.
            exchange.sendResponseHeaders(path.contains("missing") ? 404 : 200, path.contains("missing") ? -1 : AUDIO.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (path.contains("slow")) {
                    out.write(AUDIO, 0, 1000);
                    out.flush();
                    // The wait ends after ten seconds at most, so a gate that is never opened
                    // still lets the response finish.
                    gate.await(10, TimeUnit.SECONDS);
                    out.write(AUDIO, 1000, AUDIO.length - 1000);
                } else if (!path.contains("missing")) {
                    out.write(AUDIO);
                }
            } catch (InterruptedException e) {
                // The handler may only throw IOException, so the interruption is rethrown
                // unchecked.
                throw new IllegalStateException(e);
            }
        });
        server.start();
        // Marks external storage as mounted before the service is created.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        host = new Host();
        service = host.service(AudioCacheService.class);
        // Progress arrives on the FileDownloader action and everything else on AudioCache
        // broadcast actions; the default category is added so intents that carry it still match.
        IntentFilter filter = new IntentFilter(P + "FileDownloader.broadcast.PROGRESS");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String kind : new String[] {"STATUS_CHANGE", "ERROR", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "SAVED", "LOADED"}) {
            filter.addAction(P + "AudioCache.broadcast." + kind);
        }
        LocalBroadcastManager.getInstance(host.app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        // Opening the gate releases any slow response still waiting before the server stops.
        gate.countDown();
        server.stop(0);
        LocalBroadcastManager.getInstance(host.app).unregisterReceiver(receiver);
        service.onDestroy(); // as the system would: its receivers go, so later tests do not reach it
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private Intent intent(String action) {
        // An explicit intent naming AudioCacheService, so startService reaches it without
        // resolving the action.
        return new Intent(P + "AudioCache.action." + action, null, host.app, AudioCacheService.class);
    }

    private void start(String action, String uri) {
        host.app.startService(intent(action).putExtra(P + "extra.FROM_URI", uri));
    }

    /**
     * Statuses of one key in the order received, such as QUEUED, DOWNLOADING, DOWNLOADED; the key
     * and its following space are cut off.
     */
    private List<String> statuses(String key) {
        List<String> list = new ArrayList<>();
        for (String event : events) if (event.startsWith(key + " ")) list.add(event.substring(key.length() + 1));
        return list;
    }

    /**
     * Writes a definition as JSON into the app's private files, where selectFile, LOAD_CACHE and
     * mergeAndDelete look it up by file name.
     */
    private void writeDefinition(String filename, String json) throws Exception {
        try (OutputStream out = host.app.openFileOutput(filename, Context.MODE_PRIVATE)) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Starts a download and waits until the service reports the address cached; the address is the
     * item's key and is returned for later steps.
     */
    private String downloaded(String path) {
        String uri = url(path);
        start("DOWNLOAD", uri);
        host.await(() -> service.isCached(uri));
        return uri;
    }

    @Test
    public void downloadFetchesIntoTheCacheDirectoryAndSendsTheAutoplayIntent() throws Exception {
        String uri = url("/a.mp3");
        PendingIntent autoplay = PendingIntent.getBroadcast(host.app, 0, new Intent("autoplay"), PendingIntent.FLAG_IMMUTABLE);
        host.app.startService(intent("DOWNLOAD").putExtra(P + "extra.FROM_URI", uri)
                .putExtra(P + "extra.AUTOPLAY", true).putExtra(P + "extra.AUTOPLAY_INTENT", autoplay));
        host.await(() -> service.isCached(uri));

        // A clean download passes through exactly these three statuses, in this order.
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(uri));
        assertTrue(events.contains("PROGRESS " + AUDIO.length + "/" + AUDIO.length));
        assertTrue(events.contains("DOWNLOADED"));
        String path = service.getFilePath(uri);
        // The file sits under the cache directory and holds exactly the bytes the server sent.
        assertTrue(path.startsWith(service.cache.getDirectory() + "/"));
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
        assertTrue(service.isLoaded(uri));
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getItem(uri).state);
        // The pending intent passed as the autoplay extra is the first broadcast sent.
        assertEquals("autoplay", shadowOf(host.app).getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void deleteRemovesTheFileAndMakesTheItemReady() {
        String uri = downloaded("/a.mp3");
        File file = new File(service.getFilePath(uri));
        start("DELETE", uri);
        host.await(() -> events.contains("DELETED"));
        assertFalse(file.exists());
        assertFalse(service.isCached(uri));
        // Deletion keeps the item and puts it back to READY.
        assertEquals(CacheItem.CacheState.READY, service.getItem(uri).state);
    }

    @Test
    public void definitionsAreLoadedSavedAndLoadedAgain() throws Exception {
        // One item stopped after 1500 bytes; selectFile loads it in the background, hence the wait
        // before the checks.
        writeDefinition("load.dat", "{\"items\":[{\"key\":\"k1\",\"path\":\"\",\"complete\":false,\"state\":\"STOPPED\",\"progress\":1500}]}");
        service.selectFile("load.dat");
        host.await(() -> service.isLoaded("k1"));
        assertEquals(CacheItem.CacheState.STOPPED, service.getItem("k1").state);
        assertEquals(1500, service.getItem("k1").progress);

        // A change made after loading must reach load.dat through SAVE_CACHE, which runs in
        // AudioCacheSaver as a foreground service.
        service.setStatus("k2", CacheItem.CacheState.PAUSED);
        host.app.startService(intent("SAVE_CACHE"));
        host.await(() -> events.contains("SAVED"));
        assertEquals(CacheItem.CacheState.PAUSED, AudioCacheMap.read(host.app, "load.dat").getStatus("k2"));
        assertNotNull(shadowOf(host.service(AudioCacheSaver.class)).getLastForegroundNotification());

        // Reloading the rewritten file adds k3 while k1 and k2 stay loaded, so a load merges into
        // the items already in memory.
        writeDefinition("load.dat", "{\"items\":[{\"key\":\"k3\",\"state\":\"READY\"}]}");
        host.app.startService(intent("LOAD_CACHE"));
        host.await(() -> service.isLoaded("k3"));
        assertTrue(service.isLoaded("k1") && service.isLoaded("k2"));
    }

    @Test
    public void aChangeMadeWhileASaveRunsIsSavedByTheNextSaveOfChanges() throws Exception {
        writeDefinition("late.dat", "{\"items\":[]}");
        service.selectFile("late.dat");
        host.await(() -> events.contains("LOADED"));
        // Called directly so the save starts at once; the short sleep lets it get going before k1
        // is changed, so the change may land after that save has read the items.
        service.onStartCommand(intent("SAVE_CACHE"), 0, 1);
        Thread.sleep(5);
        service.setStatus("k1", CacheItem.CacheState.PAUSED);
        host.await(() -> events.contains("SAVED"));
        events.clear();
        // With ONLY_IF_CHANGED the save still happens, because the change made during the first
        // save counts as unsaved.
        host.app.startService(intent("SAVE_CACHE").putExtra(P + "extra.ONLY_IF_CHANGED", true));
        host.await(() -> events.contains("SAVED"));
        assertEquals(CacheItem.CacheState.PAUSED, AudioCacheMap.read(host.app, "late.dat").getStatus("k1"));
    }

    @Test
    public void downloadForADefinitionNoLongerCurrentIsRecordedInItsFile() throws Exception {
        // The download is started for old.dat, then new.dat is selected before it ends; the
        // finished download is recorded in old.dat through AudioCacheUpdater and is not loaded for
        // new.dat.
        service.selectFile("old.dat");
        String uri = url("/a.mp3");
        service.download(uri);
        service.selectFile("new.dat");
        host.await(() -> events.contains("DOWNLOADED") && events.contains("SAVED"));
        assertFalse(service.isLoaded(uri));
        AudioCacheMap old = AudioCacheMap.read(host.app, "old.dat");
        assertTrue(old.isCached(uri));
        assertTrue(new File(old.getFilePath(uri)).exists());
        assertNotNull(shadowOf(host.service(AudioCacheUpdater.class)).getLastForegroundNotification());
    }

    @Test
    public void unacceptableTypeAndHttpErrorEndAsError() {
        // Both a rejected content type and an HTTP error end with an ERROR status and leave no
        // file at the cache path.
        for (String path : new String[] {"/page.html", "/missing.mp3"}) {
            String uri = url(path);
            start("DOWNLOAD", uri);
            host.await(() -> statuses(uri).contains("ERROR"));
            assertFalse(service.isCached(uri));
            assertFalse(new File(service.getFilePath(uri)).exists());
        }
    }

    @Test
    public void cancelStopsTheRunningDownload() {
        // The slow path holds the response after 1000 bytes, keeping the download in DOWNLOADING
        // while it is cancelled.
        String uri = url("/slow.mp3");
        service.download(uri);
        host.await(() -> statuses(uri).contains("DOWNLOADING"));
        service.cancelDownload(uri);
        host.run(); // the cancel is taken while the download still waits for its data
        gate.countDown();
        host.await(() -> statuses(uri).contains("CANCELLED"));
        assertFalse(service.isCached(uri));
        assertFalse(new File(service.getFilePath(uri)).exists());
        // The partial file the download writes beside the target, with a .part suffix, is removed
        // as well.
        assertFalse(new File(service.getFilePath(uri) + ".part").exists());
    }

    @Test
    public void fileAlreadyInCacheIsNotFetchedAgain() {
        String uri = downloaded("/a.mp3");
        // A second download of a cached address only sends ALREADY_IN_CACHE and leaves the item
        // READY.
        start("DOWNLOAD", uri);
        host.run();
        assertTrue(events.contains("ALREADY_IN_CACHE"));
        assertEquals(CacheItem.CacheState.READY, service.getItem(uri).state);

        // a definition that lost the download: the downloader keeps the file it finds
        service.setDownloaded(uri, false);
        start("DOWNLOAD", uri);
        host.await(() -> service.isCached(uri));
        // One request in all: the download after the flag was cleared reused the file on disk.
        assertEquals(1, hits.get());
    }

    @Test
    public void downloadAfterOneAlreadyInCacheLeavesTheForegroundAndSavesTheDefinition() throws Exception {
        service.selectFile("count.dat");
        String first = downloaded("/a.mp3");
        host.await(() -> events.contains("SAVED"));
        events.clear();
        // The repeated download of first only finds it cached; the download of second after it
        // must still leave the foreground and record second in count.dat.
        start("DOWNLOAD", first);
        String second = downloaded("/b.mp3");
        host.await(() -> events.contains("SAVED"));
        assertTrue(events.contains("ALREADY_IN_CACHE"));
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(AudioCacheMap.read(host.app, "count.dat").isCached(second));
    }

    @Test
    public void deleteOfAMissingFileMakesTheItemReady() {
        String uri = downloaded("/a.mp3");
        // The file is deleted outside the service, so DELETE has nothing to remove: no DELETED
        // broadcast, yet the item still returns to READY.
        assertTrue(new File(service.getFilePath(uri)).delete());
        start("DELETE", uri);
        host.run();
        assertFalse(service.isCached(uri));
        assertEquals(CacheItem.CacheState.READY, service.getItem(uri).state);
        assertFalse(events.contains("DELETED"));
    }

    @Test
    public void loadOfAMissingDefinitionIsAnError() {
        // Selecting a file that was never written sends ERROR and never LOADED.
        service.selectFile("none.dat");
        host.await(() -> events.contains("ERROR"));
        assertFalse(events.contains("LOADED"));
    }

    @Test
    public void mergeTakesTheOtherDefinitionKeepsOwnChangesAndDeletesItsFile() throws Exception {
        // The shared definition points dup at this file while the current definition keeps its own
        // path, so the merge deletes this one.
        File theirs = new File(host.app.getFilesDir(), "theirs.mp3");
        assertTrue(theirs.createNewFile());
        service.selectFile("mine.dat");
        host.run();
        // both is changed locally before the merge, which keeps the PAUSED state but takes the
        // other definition's path and completion.
        service.setStatus("both", CacheItem.CacheState.PAUSED);
        service.cache.setFilePath("dup", "/mine/dup.mp3");
        service.setDownloaded("dup", true);
        writeDefinition("shared.dat", "{\"items\":[{\"key\":\"both\",\"path\":\"/x/both.mp3\",\"complete\":true,\"state\":\"DOWNLOADED\"},"
                + "{\"key\":\"dup\",\"path\":\"" + theirs + "\",\"complete\":true},{\"key\":\"new\",\"state\":\"READY\"}]}");
        service.mergeAndDelete("shared.dat");
        // Waits for the new item and for the merged file itself to be deleted.
        host.await(() -> service.isLoaded("new") && !host.app.getFileStreamPath("shared.dat").exists());

        assertEquals(CacheItem.CacheState.PAUSED, service.getItem("both").state);
        assertEquals("/x/both.mp3", service.getFilePath("both"));
        assertTrue(service.isCached("both"));
        assertEquals("/mine/dup.mp3", service.getFilePath("dup"));
        assertFalse(theirs.exists()); // the file the merge replaced
        assertTrue(events.contains("DELETED"));

        service.mergeAndDelete("shared.dat"); // merged once: not loaded again
        // No service start was queued by the second call.
        assertNull(shadowOf(host.app).getNextStartedService());
    }
}
