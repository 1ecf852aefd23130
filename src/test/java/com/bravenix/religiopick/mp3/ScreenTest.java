/*
 * Runs the Audio610603 screen under Robolectric as a user would: Host makes AudioService and
 * AudioCacheService bindable, the activity is set up, and each test then clicks views, menu items
 * and context items while Host delivers started intents and pumps the main looper. A local JDK
 * HTTP server answers the live playlist, the sermon track and a status page, and the default
 * ProxySelector sends every http address to it. The decoder shadow makes every source 90 seconds
 * long. Most tests first call opened(), which waits for playback and lays out the list so row
 * views exist. The @After method restores the selector and stops the server.
 */
package com.bravenix.religiopick.mp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toolbar;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * The screen as a user runs it: launched with Host doing the system's part, with every http address
 * sent to a JDK server on 127.0.0.1 that stands in for the web.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
    /**
     * The screen's third track, index 2 in these tests; the server answers it with 2048 zero
     * bytes.
     */
    private static final String SERMON = "http://audio.religiopick.example/tracks/sermon.mp3";

    /**
     * Not final, because one test replaces it with a new Host to stand for a fresh process before
     * it opens the screen again.
     */
    private Host host = new Host();
    private final ProxySelector proxies = ProxySelector.getDefault();
    /**
     * Volatile because server threads read it while a test replaces it to learn whether a later
     * fetch took place.
     */
    private volatile String livePls = "[playlist]\nFile1=http://radio.religiopick.example:8000/\nTitle1=Live One\nNumberOfEntries=1\n";
    private HttpServer server;
    private AudioService service;
    private ActivityController<Audio610603> controller;
    private Audio610603 screen;

    @Before
    public void launch() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // livePls is read again on each request, so a changed body shows up on the next fetch.
        server.createContext("/live.pls", exchange -> reply(exchange, livePls.getBytes()));
        server.createContext("/tracks/sermon.mp3", exchange -> reply(exchange, new byte[2048]));
        // A status page whose comma-separated fields end in "Evening Prayer", which the
        // live-stream info dialog is expected to show.
        server.createContext("/7.html", exchange -> reply(exchange, "<body>3,1,9,100,2,128,Evening Prayer</body>".getBytes()));
        server.start();
        Proxy proxy = new Proxy(Proxy.Type.HTTP, server.getAddress());
        ProxySelector.setDefault(new ProxySelector() {
            @Override public List<Proxy> select(URI uri) { return Collections.singletonList(proxy); }
            @Override public void connectFailed(URI uri, SocketAddress address, IOException e) { }
        });
        // Every source decodes as 90000 ms, which the screen shows as "1:30".
        Host.decoder(90000);
        // Reports external storage as mounted to any code that checks its state.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        open();
    }

    /** Binds as the system would and opens the screen. */
    private void open() {
        // Registered before setup, so the activity's bindService with this START intent gets
        // AudioService's binder; the running service is kept for assertions.
        host.bindable(new Intent("com.bravenix.religiopick.mp3.audio.action.START", null, host.app, AudioService.class));
        service = host.service(AudioService.class);
        host.bindable(new Intent(host.app, AudioCacheService.class));
        // setup() takes the activity through create, start, post-create, resume and visible, so it
        // binds and loads during this call.
        controller = Robolectric.buildActivity(Audio610603.class).setup();
        screen = controller.get();
    }

    private static void reply(com.sun.net.httpserver.HttpExchange exchange, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
        // A fixed length of the body's byte count, with the stream closed by try-with-resources to
        // finish the exchange.
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    @After
    public void close() {
        ProxySelector.setDefault(proxies);
        server.stop(0);
    }

    private RecyclerView list() {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * Playback starting implies the playlist has loaded; measuring and laying out the list makes
     * RecyclerView create row holders, without which findViewHolderForAdapterPosition returns
     * null.
     */
    private void opened() {
        host.await(() -> service.isPlaying());
        list().measure(0, 0);
        list().layout(0, 0, 480, 800);
    }

    /**
     * Runs Host after the click so any intent the click started reaches its service.
     */
    private void click(int id) {
        screen.findViewById(id).performClick();
        host.run();
    }

    private int current() {
        return service.getPlaylist().getCurrentIndex();
    }

    /** The row's context menu item of that group, as a long press builds it. */
    private MenuItem contextItem(int row, int group) {
        // Builds the menu as a long press would, by asking the row's view to fill it, then returns
        // the first item in the group.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        list().findViewHolderForAdapterPosition(row).itemView.createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) return menu.getItem(i);
        }
        throw new AssertionError("no item of group " + group);
    }

    /** An item of the cache groups (11 to 19), which the screen's handlers decode as it encodes them. */
    private MenuItem cacheItem(int row, int group) {
        // The row goes in the item id and the group in the group id; the item is attached to no
        // row view.
        return new ContextMenuBuilder(screen).add(group, row, 0, "cache");
    }

    @Test
    public void opensWithPlaylistAndPlaysTheFirstTrack() {
        assertEquals("Audio", screen.getTitle().toString());
        // Before any track has been chosen, the title shows "No track".
        assertEquals("No track", text(R.id.track_title));
        opened();
        // Four rows, the fourth coming from the single entry of live.pls.
        assertEquals(4, list().getAdapter().getItemCount());
        assertEquals("Live One", ((AudioItem) ((PlaylistAdapter) list().getAdapter()).getItem(3)).title);
        assertEquals(0, current());
        assertEquals("Silence One", text(R.id.track_title));
        assertFalse(shown(R.id.play));
        assertTrue(shown(R.id.pause));
        assertEquals("1:30", text(R.id.time_total));
    }

    @Test
    public void reopensWithTheSavedPlaylistOfLessThanADay() {
        opened();
        // Pausing and stopping the screen is expected to save the playlist; the wait ends once the
        // stored status reads SAVED.
        controller.pause().stop();
        host.await(() -> Audio610603_PlaylistManager.readStatus(screen) == PlaylistStatus.SAVED);
        // The server's body changes, so if the reopened screen fetched again the title would
        // change; the saved file is recent, so "Live One" is expected to stay.
        livePls = "[playlist]\nFile1=http://radio.religiopick.example:8000/\nTitle1=Changed\nNumberOfEntries=1\n";
        screen = Robolectric.buildActivity(Audio610603.class).setup().get();
        host.await(() -> list().getAdapter() != null);
        assertEquals("Live One", ((PlaylistAdapter) list().getAdapter()).getItem(3).title);
    }

    /** The rotated screen's service connects after its playlist has loaded, as it may on a device. */
    @Test
    public void rotatingAScreenLaunchedToPlayATrackLeavesPlaybackAlone() {
        opened();
        // Stops playback first, so only the relaunch's AutoPlayTrack extra can start it again.
        shadowOf(screen).clickMenuItem(R.id.stop);
        controller.pause().stop().destroy();
        Intent launch = new Intent(host.app, Audio610603.class).putExtra("AutoPlayTrack", 1);
        controller = Robolectric.buildActivity(Audio610603.class, launch).setup();
        screen = controller.get();
        host.await(() -> service.isPlaying() && current() == 1);
        // Moves to index 2 before rotating, so the test can tell if the rotated screen plays track
        // 1 again.
        click(R.id.next);
        Bundle state = new Bundle();
        // Saves state, then destroys the activity, as a rotation would.
        controller.pause().saveInstanceState(state).stop().destroy();
        host.run();
        ComponentName name = new ComponentName(host.app, AudioService.class);
        // With the service unbindable, setup does not connect it, and the connection can be made
        // by hand after the playlist loads.
        shadowOf(host.app).declareComponentUnbindable(name);
        screen = Robolectric.buildActivity(Audio610603.class, launch).setup(state).get();
        // Then the screen's own connection field gets the service's binder, which reproduces a
        // late connect.
        host.await(() -> list().getAdapter() != null);
        ((ServiceConnection) ReflectionHelpers.getField(screen, "playerConnection")).onServiceConnected(name, service.onBind(launch));
        host.run();
        // Still on index 2 and still playing: the launch extra must not take effect a second time
        // after the rotation.
        assertEquals(2, current());
        assertTrue(service.isPlaying());
    }

    @Test
    public void tappingARowPlaysItAndTheControlsFollow() {
        opened();
        list().findViewHolderForAdapterPosition(1).itemView.performClick();
        // Two seconds pass on the looper, so the position reads "0:02".
        host.advance(2000);
        assertEquals(1, current());
        assertEquals("Silence Two", text(R.id.track_title));
        // The seek bar's maximum equals the 90000 ms duration.
        assertEquals(90000, ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());
        assertEquals("0:02", text(R.id.time_current));
        // The icon's selected state marks the playing row, and only that row.
        assertTrue(list().findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.state_icon).isSelected());
        assertFalse(list().findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.state_icon).isSelected());
    }

    @Test
    public void playPauseStopPreviousNext() {
        opened();
        click(R.id.pause);
        assertTrue(service.isPaused());
        assertTrue(shown(R.id.play));
        click(R.id.play);
        assertTrue(service.isPlaying());
        click(R.id.next);
        assertEquals(1, current());
        click(R.id.prev);
        assertEquals(0, current());
        // Stop is a menu item; clickMenuItem does not run Host, so run() follows.
        shadowOf(screen).clickMenuItem(R.id.stop);
        host.run();
        assertTrue(service.isStopped());
        // After stop the title is empty, unlike "No track" before any playlist.
        assertEquals("", text(R.id.track_title));
        assertTrue(shown(R.id.play));
    }

    @Test
    public void seekBarMovesPlayback() {
        opened();
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // Calls the listener directly with fromUser true, as a drag would; 30000 ms shows as
        // "0:30".
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        host.run();
        assertEquals(30000, service.getPosition());
        assertEquals("0:30", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatAreSavedAndFollowed() {
        opened();
        // One click on the repeat indicator is expected to switch to ONE_TRACK, announced by a
        // toast.
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        // Advancing the full 90000 ms finishes the track; with ONE_TRACK it starts again at index
        // 0 and keeps playing.
        host.advance(90000);
        assertEquals(0, current());
        assertTrue(service.isPlaying());
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
        // Both modes are expected to be saved in the AudioActivity preferences, under REPEAT_MODE
        // and PLAYLIST_MODE.
        assertEquals("ALL_TRACKS", screen.getSharedPreferences("com.bravenix.religiopick.mp3.AudioActivity", 0).getString("REPEAT_MODE", ""));
        assertEquals("SHUFFLE", screen.getSharedPreferences("com.bravenix.religiopick.mp3.AudioActivity", 0).getString("PLAYLIST_MODE", ""));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        // Shuffle was turned on through the menu, so a click on its indicator turns it off.
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aRefreshedPlaylistPlaysInShuffledOrderWhileShuffleIsOn() {
        opened();
        click(R.id.indicator_shuffle);
        // Next, seeding the shared Random makes the refreshed order repeat from run to run; the
        // old playlist is kept so the wait can spot the new one by identity.
        Playlist before = service.getPlaylist();
        ((Random) ReflectionHelpers.getStaticField(Playlist.class, "random")).setSeed(7);
        ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.refresh, 0);
        host.await(() -> service.getPlaylist() != before);
        List<Integer> played = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            click(R.id.next);
            played.add(current());
        }
        // In listed order, three nexts from index 0 would give 1, 2, 3; shuffled playback is
        // expected to differ.
        assertNotEquals(Arrays.asList(1, 2, 3), played); // the listed order
    }

    @Test
    public void shareSendsTheTrackText() {
        opened();
        // The menu share uses the current track's title; a row's share, group 4, also adds the
        // track's address.
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to Silence One", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        screen.onContextItemSelected(contextItem(2, 4));
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to Sermon " + SERMON, sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoShowsWhatTheLookupFound() {
        opened();
        // Metadata registered for the sermon address, so the lookup finds the artist "Pastor".
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(SERMON), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Pastor");
        // Group 6 opens track info: a progress dialog shows first, and the wait ends once an alert
        // dialog has replaced it.
        screen.onContextItemSelected(contextItem(2, 6));
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        host.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Sermon", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Pastor", ((TextView) info.findViewById(R.id.artist_text)).getText().toString());

    }

    @Test
    public void trackInfoOfALiveStreamShowsItsStatusPage() {
        opened();
        // For the live-stream row, the info title joins the track title with the last field of the
        // status page.
        screen.onContextItemSelected(contextItem(3, 6));
        host.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertEquals("Live One\n\nEvening Prayer", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_text)).getText().toString());
        assertTrue(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text)).getText().toString().startsWith("Stream is online"));
    }

    @Test
    public void setAsSoundAsksPermissionsThenStartsTheService() {
        opened();
        // With write settings denied, choosing group 2 is expected to show a dialog whose positive
        // button opens the system settings screen.
        writeSettings(AppOpsManager.MODE_ERRORED);
        screen.onContextItemSelected(contextItem(0, 2));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run();
        Intent settings = shadowOf(screen).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        writeSettings(AppOpsManager.MODE_ALLOWED);
        // Once writing is allowed and the settings result comes back, the screen asks for storage
        // permission with request code 2.
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(2, shadowOf(screen).getLastRequestedPermission().requestCode);
        // Refusing storage permission is expected to start no service.
        screen.onRequestPermissionsResult(2, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        host.run();
        assertNull(shadowOf(host.app).peekNextStartedService());

        // With storage granted, the live-stream row is refused with a toast, and the first row
        // starts SetRingtoneService carrying its item.
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onContextItemSelected(contextItem(3, 2));
        assertEquals("A live stream can't be set as the notification sound.", ShadowToast.getTextOfLatestToast());
        screen.onContextItemSelected(contextItem(0, 2));
        Intent started = shadowOf(host.app).peekNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), started.getComponent().getClassName());
        assertEquals("Silence One", ((AudioItem) started.getParcelableExtra("com.bravenix.religiopick.mp3.SetRingtoneService.AUDIO_ITEM")).title);
        assertEquals(2, started.getIntExtra("com.bravenix.religiopick.mp3.SetRingtoneService.RINGTONE_TYPE", 0));
    }

    private void writeSettings(int mode) {
        // Sets the WRITE_SETTINGS app-op mode for this app's uid and package.
        shadowOf((AppOpsManager) screen.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), mode);
    }

    @Test
    public void refreshExpandsThePlaylistAgain() {
        opened();
        // Two entries now, so the refetched list has five rows, the last titled "New Two".
        livePls = "[playlist]\nFile1=http://radio.religiopick.example:8000/\nTitle1=New One\nFile2=http://radio.religiopick.example:8002/\nTitle2=New Two\nNumberOfEntries=2\n";
        Menu menu = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
        MenuItem refresh = menu.findItem(R.id.refresh);
        menu.performIdentifierAction(R.id.refresh, 0);
        // The refresh item's action view is expected to be expanded while the expand runs and
        // collapsed once the new list is shown.
        assertTrue(refresh.isActionViewExpanded());
        host.await(() -> list().getAdapter().getItemCount() == 5);
        assertFalse(refresh.isActionViewExpanded());
        assertEquals("New Two", ((PlaylistAdapter) list().getAdapter()).getItem(4).title);
    }

    @Test
    public void cacheHandlersReachTheCacheAndTheSyncFollowsTheFiles() {
        opened();
        AudioCacheService cache = host.service(AudioCacheService.class);
        // Group 12 caches the sermon and group 19 removes it again; each step is awaited because
        // the cache works off the main thread.
        screen.onContextItemSelected(cacheItem(2, 12));
        host.await(() -> cache.isCached(SERMON));
        screen.onContextItemSelected(cacheItem(2, 19));
        host.await(() -> !cache.isCached(SERMON));
        screen.onContextItemSelected(cacheItem(2, 12));
        host.await(() -> cache.isCached(SERMON));
        // Deletes the cached file, so the restart's sync is expected to mark the entry incomplete.
        new java.io.File(cache.getFilePath(SERMON)).delete();
        Playlist before = service.getPlaylist();
        // The restart also reloads the playlist, which the following wait checks by identity.
        controller.stop().restart().start();
        // the restart also reloads the playlist: the test ends once it is back, so no load outlives it
        host.await(() -> !cache.getItem(SERMON).complete && service.getPlaylist() != before);
    }

    /** The web track recorded complete while its file is gone. */
    private void writeStaleCacheFile() throws IOException {
        // The cache file this screen's sync reads.
        try (OutputStream out = host.app.openFileOutput("Audio610603_cache.dat", Context.MODE_PRIVATE)) {
            // One entry recorded as complete and DOWNLOADED, at a path that does not exist.
            out.write(("{\"items\":[{\"key\":\"" + SERMON + "\",\"path\":\"/gone/sermon.mp3\",\"complete\":true,\"state\":\"DOWNLOADED\"}]}").getBytes());
        }
    }

    @Test
    public void theSyncFollowsTheScreensCacheFileWhenItLoadsAndOnFirstLaunch() throws IOException {
        opened();
        writeStaleCacheFile();
        // LOAD_CACHE rereads the file; the missing path is expected to turn the entry incomplete.
        screen.startService(new Intent("com.bravenix.religiopick.mp3.AudioCache.action.LOAD_CACHE", null, screen, AudioCacheService.class));
        AudioCacheService reloaded = host.service(AudioCacheService.class);
        host.await(() -> reloaded.isLoaded(SERMON) && !reloaded.getItem(SERMON).complete);

        // The second half destroys the screen and starts a new Host as a fresh process, writing
        // the stale file before open() so the first launch reads it.
        controller.pause().stop().destroy();
        host = new Host();
        writeStaleCacheFile();
        open();
        AudioCacheService cache = host.service(AudioCacheService.class);
        host.await(() -> cache.isLoaded(SERMON) && !cache.getItem(SERMON).complete);
    }

    @Test
    public void withoutAPlaylistOrWithTheServiceOnAnotherListTheControlsStayOut() {
        // Called before opened(), while there is no playlist yet, so the screen shows a toast.
        click(R.id.prev);
        assertEquals("There is no playlist", ShadowToast.getTextOfLatestToast());
        opened();
        // A separate list holding only the sermon, titled "Other".
        Playlist other = new Playlist.PlaylistBuilder(screen).addTracks(new String[]{SERMON}, new String[]{"Other"}, new String[]{""}, new String[]{"url"}).build();
        service.setPlaylist(other);
        // The service plays the other list, and then the screen cycles through stop and resume.
        screen.startService(new Intent(service.playAction(), null, screen, AudioService.class).putExtra("com.bravenix.religiopick.mp3.extra.TRACK_INDEX", 0));
        controller.pause().stop().restart().start().resume();
        host.run();
        assertEquals("Other", service.getCurrentItem().title);
        // The screen is expected to keep out of the other list: no title, the play button shown,
        // and next leaves the service's track unchanged.
        assertEquals("No track", text(R.id.track_title));
        assertTrue(shown(R.id.play));
        click(R.id.next);
        assertEquals("Other", service.getCurrentItem().title);
    }
}
