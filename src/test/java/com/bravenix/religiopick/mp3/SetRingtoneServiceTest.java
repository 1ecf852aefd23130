/*
 * Tests the ringtone-setting service end to end under Robolectric. Each test starts the service
 * with an AudioItem, a folder and a ringtone type, then checks two things: the local broadcast the
 * service sends and the system default sound for that type. The receiver registered before each
 * test records the action of every broadcast in order, so the assertions can tell a success from
 * an error. A loopback HTTP server supplies the web-file case and is stopped after the test.
 */
package com.bravenix.religiopick.mp3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** SetRingtoneService, started as the screen starts it: copies the track, registers it, makes it the default. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    /**
     * Extra keys and broadcast actions are all built from this prefix, so they must match the
     * strings the service uses or the extras go unread and the receiver never fires.
     */
    private static final String PREFIX = "com.bravenix.religiopick.mp3.SetRingtoneService.";

    private final Host host = new Host();
    private final List<String> broadcasts = new ArrayList<>();
    private HttpServer server;

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only the action is kept, so a test compares the ordered list of outcomes, for
                // example exactly one RINGTONE_SET and no ERROR.
                broadcasts.add(intent.getAction());
            }
        }, filter);
    }

    @After
    public void stop() {
        // Only the web-file test creates a server; stopping with delay 0 releases its port at
        // once.
        if (server != null) server.stop(0);
    }

    /**
     * Starts the service the way the app does and passes host.await the condition that at least
     * one broadcast has arrived, so the assertions that follow see the finished outcome.
     */
    private void set(AudioItem item, String folder, int type) {
        Intent intent = new Intent(host.app, SetRingtoneService.class);
        intent.putExtra(PREFIX + "AUDIO_ITEM", item);
        intent.putExtra(PREFIX + "AUDIO_FOLDER", folder);
        intent.putExtra(PREFIX + "RINGTONE_TYPE", type);
        host.app.startService(intent);
        host.await(() -> !broadcasts.isEmpty());
    }

    /**
     * Raw bytes of the bundled asset, used as the expected content of the copied file.
     */
    private byte[] asset() throws Exception {
        try (InputStream in = host.app.getAssets().open("Audio610603/silence_one.wav")) {
            return in.readAllBytes();
        }
    }

    /** Checks the default sound of this type: a copy of bytes in the public folder, flagged as such. */
    private void assertDefault(int type, String folder, String flag, String title, byte[] bytes) throws Exception {
        assertEquals(List.of(PREFIX + "RINGTONE_SET"), broadcasts);
        // The type's current default URI is queried through the content resolver; its DATA column
        // holds the path of the copy, and its TITLE column the item's display name.
        Uri set = RingtoneManager.getActualDefaultRingtoneUri(host.app, type);
        try (Cursor row = host.app.getContentResolver().query(set, null, null, null, null)) {
            assertTrue(row.moveToFirst());
            File copy = new File(row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA)));
            // The public folder; Robolectric's store puts it under getExternalStorageDirectory
            assertEquals(new File(Environment.getExternalStorageDirectory(), folder), copy.getParentFile());
            assertArrayEquals(bytes, Files.readAllBytes(copy.toPath()));
            assertEquals(title, row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.TITLE)));
            // The flag column for the requested type must be 1, for example IS_NOTIFICATION for
            // TYPE_NOTIFICATION.
            assertEquals(1, row.getInt(row.getColumnIndexOrThrow(flag)));
        }
    }

    /**
     * A FILE item is named by its asset file, here silence_one.wav under Audio610603; the copy is
     * expected in the public Notifications directory with the title Silence.
     */
    @Test
    public void copiesAssetUnderFolderAndMakesItTheDefaultNotification() throws Exception {
        set(new AudioItem("silence_one.wav", "Silence", "", AudioItem.Type.FILE), "Audio610603", RingtoneManager.TYPE_NOTIFICATION);
        assertDefault(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS,
                MediaStore.Audio.Media.IS_NOTIFICATION, "Silence", asset());
    }

    @Test
    public void copiesWebFileAndMakesItTheDefaultAlarm() throws Exception {
        byte[] bytes = asset();
        // Port 0 lets the system pick a free port, and the URL below is built from the port
        // actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/bell.wav", exchange -> {
            // The Content-Length equals the asset's size, so the bytes downloaded can be compared
            // one for one with the copy.
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/bell.wav";
        set(new AudioItem(url, "Bell", "", AudioItem.Type.URL), "Audio610603", RingtoneManager.TYPE_ALARM);
        assertDefault(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS, MediaStore.Audio.Media.IS_ALARM, "Bell", bytes);
    }

    /**
     * An asset that does not exist must yield only the ERROR broadcast and leave the ringtone
     * default unset, so getActualDefaultRingtoneUri stays null.
     */
    @Test
    public void missingAssetGivesErrorAndKeepsTheDefault() {
        set(new AudioItem("gone.wav", "Gone", "", AudioItem.Type.FILE), "Audio610603", RingtoneManager.TYPE_RINGTONE);
        assertEquals(List.of(PREFIX + "ERROR"), broadcasts);
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE));
    }
}
