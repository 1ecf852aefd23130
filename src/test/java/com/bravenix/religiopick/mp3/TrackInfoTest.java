/*
 * Tests three asynchronous lookups. InfoSource reads a status page from a local HTTP server;
 * AssetInfoTask and TrackInfoFetchTask read title, artist, album and year. The tests first
 * register those tags on Robolectric's MediaMetadataRetriever shadow for the matching data source.
 * Each test starts a task whose callback stores the result, passes host.await the condition that
 * the callback has run, and then compares what was stored. Any server created is stopped after
 * each test.
 */
package com.bravenix.religiopick.mp3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** The track-info lookups: a stream's 7.html status page, and tags read from an asset or a web file. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    private final Host host = new Host();
    private HttpServer server;

    @After
    public void stop() {
        if (server != null) server.stop(0);
    }

    /** Serves page at /7.html; returns the address of a stream on the same host and port. */
    private String stream(String page) throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            // ISO-8859-1 writes one byte per character, so body.length is the right Content-Length
            // for these pages.
            byte[] body = page.getBytes(StandardCharsets.ISO_8859_1);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // The stream path is not /7.html, and only /7.html is served, so InfoSource must build the
        // status page address from the stream's host and port.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
    }

    private TrackData status(String url) {
        AtomicReference<TrackData> result = new AtomicReference<>();
        // A separate flag is needed because null is a valid result; waiting on the result alone
        // would never end for a failed lookup.
        boolean[] called = {false};
        new InfoSource(data -> {
            result.set(data);
            called[0] = true;
        }).execute(url);
        host.await(() -> called[0]);
        return result.get();
    }

    @Test
    public void infoSourceReadsStatusPageAtStreamHostAndPort() throws Exception {
        // Fields are comma-separated in order: current 3, status 1, peak 9, max 100, unique 2,
        // bitrate 128. Everything after the sixth comma is the title, commas included.
        TrackData data = status(stream("<html><body>3,1,9,100,2,128,Choir - Hymn, Live</body></html>"));
        assertEquals(3, data.currentListeners);
        assertEquals(1, data.streamStatus);
        assertEquals(9, data.peakListeners);
        assertEquals(100, data.maxListeners);
        assertEquals(2, data.uniqueListeners);
        assertEquals(128, data.bitrate);
        assertEquals("Choir - Hymn, Live", data.getSongTitle());
    }

    @Test
    public void infoSourceGivesNullForPageItCannotReadOrParse() throws Exception {
        String url = stream("<html><body>Server is down</body></html>");
        // A page without the comma fields gives null; once the server is stopped the connection
        // fails, which also gives null.
        assertNull(status(url));
        server.stop(0);
        server = null;
        assertNull(status(url));
        // TrackData.empty() must return the same instance on every call.
        assertSame(TrackData.empty(), TrackData.empty());
    }

    private static String[] onUiThread(String title, String artist, String album, String year) {
        // Fails unless the callback runs on the main looper's thread; only then is the array
        // returned and stored.
        assertSame(Looper.getMainLooper().getThread(), Thread.currentThread());
        return new String[]{title, artist, album, year};
    }

    /**
     * The shadow returns these tags only to a retriever whose data source equals the one passed
     * here.
     */
    private static void tag(DataSource source) {
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Hymn");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Choir");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Psalms");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
    }

    @Test
    public void assetInfoTaskReadsTagsFromAssetDescriptor() throws Exception {
        AssetFileDescriptor fd = host.app.getAssets().openFd("Audio610603/silence_one.wav");
        // Built from the same descriptor, offset and length that the task receives, so the shadow
        // matches it.
        tag(DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength()));
        AtomicReference<String[]> tags = new AtomicReference<>();
        new AssetInfoTask((t, ar, al, y) -> tags.set(onUiThread(t, ar, al, y))).execute(fd);
        host.await(() -> tags.get() != null);
        assertArrayEquals(new String[]{"Hymn", "Choir", "Psalms", "1999"}, tags.get());
    }

    @Test
    public void trackInfoFetchTaskReadsTagsFromWebAddress() {
        // No server is started; the tags come from the shadow entry registered for this exact URL
        // string.
        String url = "http://127.0.0.1:9/hymn.mp3";
        tag(DataSource.toDataSource(url));
        AtomicReference<String[]> tags = new AtomicReference<>();
        new TrackInfoFetchTask((t, ar, al, y) -> tags.set(onUiThread(t, ar, al, y))).execute(url);
        host.await(() -> tags.get() != null);
        assertArrayEquals(new String[]{"Hymn", "Choir", "Psalms", "1999"}, tags.get());
    }
}
