/*
 * Tests the playlist model and both playlist managers against a local JDK HTTP server, which every
 * http address reaches through the default ProxySelector, so the web hosts named here never have
 * to resolve. Each test gets a fresh Host, a server on a free port with two fixed bodies, and an
 * empty AudioService.playlists map. The @After method releases any held request, stops the server
 * and restores the earlier selector. Manager tests register a local receiver first, then start an
 * intent and let Host deliver it and pump the looper until enough broadcasts arrive. The hold flag
 * and the two latches let one test pause the server mid-request so it can cancel an expand.
 */
package com.bravenix.religiopick.mp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The playlist: built from the screen's data, expanded from the web, navigated, and loaded, expanded,
 * saved and cancelled by both playlist managers through their intents. A JDK HTTP server on 127.0.0.1
 * stands in for the web: every http address goes to it as to a proxy.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Every extra key is this prefix plus a name, e.g. EXTRA + "FILENAME"; the managers must read
     * the same keys for the tests to reach them.
     */
    private static final String EXTRA = "com.bravenix.religiopick.mp3.PlaylistManager.extra.";
    private static final String ID = "playlist_1050611_896821_610603";
    /**
     * Every address built from this base goes through the proxy to the local server, which answers
     * only the paths registered in serve(); any other path gets a 404.
     */
    private static final String WEB = "http://radio.religiopick.example/";

    /** A manager's names: the two managers are driven alike. */
    static final class Manager {
        /**
         * The service class that intents start, the string its action and broadcast names are
         * appended to, and accessors for its current playlist and stored status, so one loop can
         * drive either manager.
         */
        final Class<?> type; final String prefix; final Consumer<Playlist> set; final Supplier<Playlist> get;
        final Function<ContextWrapper, PlaylistStatus> status;
        Manager(Class<?> type, String prefix, Consumer<Playlist> set, Supplier<Playlist> get, Function<ContextWrapper, PlaylistStatus> status) {
            this.type = type; this.prefix = prefix; this.set = set; this.get = get; this.status = status;
        }
    }

    /**
     * This manager's prefix comes from getActionPrefix, while PM2's comes from getPrefix; both
     * feed intent() and listen() in the same way.
     */
    static final Manager PM3 = new Manager(Audio610603_PlaylistManager.class, Audio610603_PlaylistManager.getActionPrefix(),
            Audio610603_PlaylistManager::setCurrentPlaylist, Audio610603_PlaylistManager::getCurrentPlaylist, Audio610603_PlaylistManager::readStatus);
    static final Manager PM2 = new Manager(Audio610204_PlaylistManager.class, Audio610204_PlaylistManager.getPrefix(),
            Audio610204_PlaylistManager::setCurrentPlaylist, Audio610204_PlaylistManager::getCurrentPlaylist, Audio610204_PlaylistManager::readStatus);

    /**
     * Built with each test instance, so the broadcast manager and the cache maps are reset before
     * every test.
     */
    private final Host host = new Host();
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * The selector in place before serve() replaces it; stop() puts it back so later tests are not
     * routed to a stopped server.
     */
    private final ProxySelector proxies = ProxySelector.getDefault();
    /**
     * Counted down by the first request on any path, so a test can wait until a fetch has actually
     * reached the server.
     */
    private final CountDownLatch requested = new CountDownLatch(1);
    /**
     * Held handlers wait on this latch; stop() also counts it down, so a held server thread cannot
     * outlive the test by its full ten seconds.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Volatile because server pool threads read it after the test thread sets it.
     */
    private volatile boolean hold;
    private HttpServer server;

    @Before
    public void serve() throws IOException {
        // Port 0 binds any free port; the proxy below uses whatever address was actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A PLS body with two entries, only the first titled; the expand test expects "One" for
        // the first and "Live Radio" for the untitled second.
        serve("/live.pls", "[playlist]\nFile1=" + WEB + "one\nTitle1=One\nFile2=" + WEB + "two\nNumberOfEntries=2\n");
        // An M3U body: the #EXTINF line titles the first address, and a blank line separates it
        // from the untitled second.
        serve("/more.m3u", "#EXTM3U\n#EXTINF:-1,Three\n" + WEB + "three\n\n" + WEB + "four\n");
        // A cached pool lets a held handler block without stalling other requests behind it.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        final List<Proxy> proxy = Collections.singletonList(new Proxy(Proxy.Type.HTTP, server.getAddress()));
        ProxySelector.setDefault(new ProxySelector() {
            @Override public List<Proxy> select(URI uri) { return proxy; }
            @Override public void connectFailed(URI uri, SocketAddress address, IOException e) { }
        });
        // The map is static and outlives a Host, so it is emptied here; the expand and load tests
        // later assert the exact object stored under ID.
        AudioService.playlists.clear();
    }

    private void serve(String path, String body) {
        // Each path counts down requested and, while hold is set, waits up to ten seconds for
        // release before answering; this lets the cancel test send CANCEL while a fetch is still
        // open.
        server.createContext(path, exchange -> {
            requested.countDown();
            try {
                // The await result is ignored: after a timeout the body is sent anyway.
                if (hold) release.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // The interrupt status is kept, and the response still goes out.
                Thread.currentThread().interrupt();
            }
            byte[] bytes = body.getBytes("UTF-8");
            // Sending the exact byte count as a fixed length lets the client read to the end of
            // the body without chunking.
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
    }

    @After
    public void stop() {
        // Releases any handler still held, so stopping the server does not leave a thread waiting
        // out its timeout.
        release.countDown();
        server.stop(0);
        ProxySelector.setDefault(proxies);
    }

    /**
     * The path is the folder, then the id; the first test expects folder "Audio610603" and id ID
     * to come from it, and the owner class is checked to survive a save and load.
     */
    private Playlist.PlaylistBuilder screenBuilder() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(host.app);
        builder.path = "Audio610603/" + ID;
        builder.ownerClassName = "com.bravenix.religiopick.mp3.Audio610603";
        return builder;
    }

    /**
     * Files, titles and descriptions are all the address itself, and each type is "url"; e.g.
     * web(WEB + "a.mp3") has one track keyed by that address.
     */
    private Playlist web(String... files) {
        String[] types = new String[files.length];
        java.util.Arrays.fill(types, "url");
        return new Playlist.PlaylistBuilder("web", "Web").addTracks(files, files, files, types).build();
    }

    /**
     * The action is prefix + "action." + name, and every intent names list.json, so a save and a
     * later load in the same test use the same file.
     */
    private Intent intent(Manager m, String action) {
        return new Intent(m.prefix + "action." + action, null, host.app, m.type).putExtra(EXTRA + "FILENAME", "list.json");
    }

    /**
     * The four resource arrays describe the screen's four tracks; the tests expect five tracks
     * after an expand, with the live-stream entry replaced by the two entries of live.pls.
     */
    private Intent expand(Manager m) {
        return intent(m, "EXPAND").putExtra(EXTRA + "FILES_RES_ID", R.array.Audio610603_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio610603_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio610603_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio610603_track_types);
    }

    /** Collects the manager's broadcasts. */
    private void listen(Manager m) {
        // The default category is listed because a filter must include every category an intent
        // carries; the actions are prefix + "broadcast." + name.
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(m.prefix + "broadcast." + name);
        }
        // Registered on the instance that Host's constructor reset, so only this test's receivers
        // collect broadcasts.
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent got) { broadcasts.add(got); }
        }, filter);
    }

    /** Starts the intent and returns the broadcasts it brought, once there are this many. */
    private List<Intent> send(Intent intent, int count) {
        // Cleared first so the count covers only this intent; the returned list is the shared
        // field, so the next send clears it as well.
        broadcasts.clear();
        host.app.startService(intent);
        // Waits up to ten seconds while Host delivers the intent and pumps the looper, because the
        // managers' work may finish on other threads.
        host.await(() -> broadcasts.size() >= count);
        return broadcasts;
    }

    private static String action(Intent intent) {
        // Takes the last dotted part of the action, e.g. prefix + "broadcast.PLAYLIST_SAVED" gives
        // "PLAYLIST_SAVED".
        return intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
    }

    @Test
    public void screenPlaylistIsBuiltFromTheResourceArrays() {
        Playlist playlist = screenBuilder().fromResources(host.app, R.array.Audio610603_track_files, R.array.Audio610603_track_titles,
                R.array.Audio610603_track_descriptions, R.array.Audio610603_track_types).build();
        assertEquals(ID, playlist.id);
        assertEquals("Audio610603", playlist.folder);
        assertEquals(4, playlist.size());
        assertTrue(playlist.get(0).isAsset());
        assertEquals("Sermon", playlist.get(2).title);
        assertTrue(playlist.get(3).type.isLiveStream());
        // isExpandable is expected to be true when given the files array and false when given the
        // titles array with the same types, so the answer depends on what the second array holds.
        assertTrue(Playlist.isExpandable(host.app, R.array.Audio610603_track_types, R.array.Audio610603_track_files));
        assertFalse(Playlist.isExpandable(host.app, R.array.Audio610603_track_types, R.array.Audio610603_track_titles));
    }

    @Test
    public void bothManagersExpandSaveAndLoadThePlaylist() {
        // Both managers use list.json and ID, one after the other, in the same test.
        for (Manager m : new Manager[]{PM3, PM2}) {
            listen(m);
            m.set.accept(screenBuilder().build());
            // With SAVE_AFTER_EXPANDING, EXPANDED is expected to arrive first, then SAVED.
            List<Intent> got = send(expand(m).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true), 2);
            assertEquals("PLAYLIST_EXPANDED", action(got.get(0)));
            assertEquals("PLAYLIST_SAVED", action(got.get(1)));
            assertEquals(PlaylistStatus.SAVED, m.status.apply(host.app));
            Playlist expanded = m.get.get();
            // Four tracks, with the live stream at index 3 giving way to the two entries of
            // live.pls: 3 + 2 = 5.
            assertEquals(5, expanded.size());
            assertEquals("One", expanded.get(3).title);
            assertEquals(WEB + "two", expanded.get(4).url);
            assertEquals("Live Radio", expanded.get(4).title);
            assertTrue(expanded.get(4).type.isLiveStream());
            assertEquals(ID, expanded.id);
            assertEquals("Audio610603", expanded.folder);
            // The expanded list is expected to be stored in AudioService.playlists under its id as
            // the same object, not a copy.
            assertSame(expanded, AudioService.playlists.get(ID));

            // Clearing the current playlist shows that the following load comes from the saved
            // file.
            m.set.accept(null);
            // With a limit of 0 the just-saved file is expected to load as FRESH, while the next
            // test expects a 10 ms limit to report STALE.
            Intent loaded = send(intent(m, "LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", 0L), 1).get(0);
            assertEquals("PLAYLIST_LOADED", action(loaded));
            assertEquals(ID, loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
            assertEquals(PlaylistStatus.FRESH, m.status.apply(host.app));
            assertTrue(m.get.get().matches(expanded));
            assertEquals("com.bravenix.religiopick.mp3.Audio610603", m.get.get().ownerClassName);
            assertSame(m.get.get(), AudioService.playlists.get(ID));
        }
    }

    @Test
    public void loadTellsFreshFromStaleMissingAndBrokenFiles() throws Exception {
        Manager m = PM3;
        listen(m);
        // No file has been saved yet, so the load reports NOT_FOUND in its STATUS extra.
        assertEquals("NOT_FOUND", send(intent(m, "LOAD"), 1).get(0).getStringExtra(EXTRA + "STATUS"));
        m.set.accept(web(WEB + "a.mp3"));
        assertEquals("PLAYLIST_SAVED", action(send(intent(m, "SAVE"), 1).get(0)));
        // Sleeps past the 10 ms limit used next, so the file saved just before counts as stale; a
        // 60000 ms limit still loads it.
        Thread.sleep(20);
        Intent stale = send(intent(m, "LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L), 1).get(0);
        assertEquals("PLAYLIST_NOT_LOADED", action(stale));
        assertEquals("STALE", stale.getStringExtra(EXTRA + "STATUS"));
        assertEquals("PLAYLIST_LOADED", action(send(intent(m, "LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", 60000L), 1).get(0)));
        // Overwrites the saved file with text that is not JSON, so the next load reports
        // ERROR_LOADING in both the broadcast and the stored status.
        try (FileOutputStream out = host.app.openFileOutput("list.json", Context.MODE_PRIVATE)) {
            out.write("{not json".getBytes("UTF-8"));
        }
        assertEquals("ERROR_LOADING", send(intent(m, "LOAD"), 1).get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.ERROR_LOADING, m.status.apply(host.app));
    }

    @Test
    public void cancelStopsAnExpandWhileItFetches() throws Exception {
        Manager m = PM3;
        listen(m);
        // Set before the expand, so the fetch stalls in the handler until release is counted down.
        hold = true;
        m.set.accept(screenBuilder().build());
        host.app.startService(expand(m));
        // Delivers EXPAND; the fetch then runs off the main thread, so the test waits on the
        // requested latch rather than on the looper.
        host.run();
        assertTrue(requested.await(10, TimeUnit.SECONDS));
        host.app.startService(intent(m, "CANCEL"));
        host.run();
        // The held response is let through only after CANCEL is delivered, so the expand sees the
        // cancel before it gets any data.
        release.countDown();
        host.await(() -> !broadcasts.isEmpty());
        assertEquals("ERROR", action(broadcasts.get(0)));
        assertEquals("CANCELLED_EXPANDING", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, m.status.apply(host.app));
        // The playlist set before the expand had no tracks, and it stays empty.
        assertEquals(0, m.get.get().size());
    }

    @Test
    public void addTracksPutsAnM3usLinesInItsPlaceAndKeepsWhatItCannotFetch() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("web", "Web");
        // more.m3u expands into its two addresses, gone.pls has no context and gets a 404, and
        // a.wav is a file.
        Playlist playlist = builder.addTracks(new String[]{WEB + "more.m3u", WEB + "gone.pls", "a.wav"}, new String[]{"More", "Gone", "A"},
                new String[]{"", "", ""}, new String[]{"stream", "stream", "file"}).build();
        // Two entries from more.m3u, then gone.pls and a.wav: 2 + 1 + 1 = 4.
        assertEquals(4, playlist.size());
        assertEquals(WEB + "three", playlist.get(0).url);
        // The untitled second M3U entry is expected to take the title "More" of the entry it
        // replaced and to count as live.
        assertEquals("More", playlist.get(1).title);
        assertTrue(playlist.get(1).type.isLiveStream());
        assertEquals(WEB + "gone.pls", playlist.get(2).url);
        assertTrue(playlist.get(3).isAsset());
        // After build, the builder is expected to be neither running, pending nor cancelled.
        assertFalse(builder.isRunning() || builder.isPending() || builder.isCancelled());
    }

    @Test
    public void nextAndPreviousFollowRepeatAndShuffle() {
        Playlist p = web(WEB + "0", WEB + "1", WEB + "2");
        // On a fresh list, a manual next is expected to select index 0, and previous from there
        // returns false.
        assertTrue(p.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, p.getCurrentIndex());
        assertFalse(p.previous());
        p.setCurrentIndex(2);
        // Without repeat, completing the last track returns false and stays at 2; with ALL_TRACKS
        // it wraps to 0, and previous from 0 wraps back to 2.
        assertFalse(p.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(2, p.getCurrentIndex());
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(p.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, p.getCurrentIndex());
        p.previous();
        assertEquals(2, p.getCurrentIndex());
        // ONE_TRACK keeps index 2 on completion, but a MANUAL next from 1 still moves on to 2.
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        p.next(Playlist.AdvanceReason.COMPLETED);
        assertEquals(2, p.getCurrentIndex());
        p.setCurrentIndex(1);
        p.next(Playlist.AdvanceReason.MANUAL);
        assertEquals(2, p.getCurrentIndex());

        // With ten tracks, a shuffle that keeps the listed order has a chance of 1 in 10!, which
        // is 3,628,800.
        String[] urls = new String[10];
        for (int i = 0; i < urls.length; i++) urls[i] = WEB + i;
        Playlist shuffled = web(urls);
        Playlist plain = web(urls);
        assertTrue(shuffled.matches(plain));
        shuffled.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        shuffled.shuffle();
        // hasSameOrder compares order, so the shuffled list differs from the plain one and matches
        // itself; after playback, isSameList is expected to hold but matches is not.
        assertFalse(shuffled.hasSameOrder(plain));
        assertTrue(shuffled.hasSameOrder(shuffled));
        HashSet<Integer> seen = new HashSet<>();
        // The loop ends when next returns false at the end of the shuffled order; ten distinct
        // indexes in ten steps show that each track plays exactly once.
        List<Integer> played = new ArrayList<>();
        while (shuffled.next(Playlist.AdvanceReason.COMPLETED)) played.add(shuffled.getCurrentIndex());
        seen.addAll(played);
        assertEquals(10, played.size());
        assertEquals(10, seen.size());
        assertTrue(shuffled.isSameList(plain));
        assertFalse(shuffled.matches(plain));
        assertFalse(plain.isSameList(null));
        // indexOfUrl gives -1 for an unknown address, getKey gives the track's address, and get
        // past the end gives null.
        assertEquals(4, plain.indexOf(plain.get(4)));
        assertEquals(7, plain.indexOfUrl(WEB + 7));
        assertEquals(-1, plain.indexOfUrl(WEB + "x"));
        assertEquals(WEB + 3, plain.getKey(3));
        assertNull(plain.get(10));
    }
}
