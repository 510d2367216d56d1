/*
 * Exercises Radio185958_PlaylistManager under Robolectric in two ways: by launching the
 * Radio185958 screen through AndroidHost, or by sending it action intents built by request(). A
 * receiver registered in setUp records every manager broadcast into log, and each test compares
 * log with the exact sequence it expects. Statuses such as NOT_FOUND, STALE or ERROR_LOADING show
 * which branch a load took. Before each test, the static shared playlist and the manager's
 * preferences are reset, so no state carries over between tests. Each test calls host.settle()
 * between starting work and asserting on log, views or files.
 */
package com.mivorio.dev628627.app653478;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Radio185958_PlaylistManager as the radio screen drives it: load, expand, save and cancel, with
 * the statuses and broadcasts they answer and the playlist file they write.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Prefix for the manager's actions and broadcast names; without its trailing dot it is also
     * the name of the preferences file cleared in setUp.
     */
    private static final String PM = "com.mivorio.dev628627.app653478.Radio185958.PlaylistManager.";
    /**
     * Prefix for request extras and the broadcast STATUS extra; unlike PM it has no Radio185958
     * segment.
     */
    private static final String EXTRA = "com.mivorio.dev628627.app653478.PlaylistManager.extra.";
    /**
     * The playlist file the screen loads and saves, checked in the app's files directory.
     */
    private static final String FILE = "Radio185958_playlist.json";
    /**
     * Titles the screen shows after expanding, in row order, compared with rows().
     */
    private static final List<String> STATIONS = Arrays.asList("Morning Jazz", "City Talk", "Classic Hits");

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by the receiver in broadcast order and cleared by tests to check one phase at a time.
     */
    private final List<String> log = new ArrayList<>();
    private AndroidHost host;

    @Before
    public void setUp() {
        // A playlist left by an earlier test would otherwise be seen by the next launch or
        // request.
        Radio185958_PlaylistManager.setSharedPlaylist(null);
        // commit() writes synchronously, so the cleared preferences are in place before the first
        // launch.
        app.getSharedPreferences(PM.substring(0, PM.length() - 1), Context.MODE_PRIVATE).edit().clear().commit();
        IntentFilter filter = new IntentFilter();
        for (String b : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(PM + "broadcast." + b);
        }
        // A broadcast matches a filter only if the filter holds every category the intent carries,
        // so this lets broadcasts tagged with the default category through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Each broadcast as "<name> <status>": the status extra when sent, else the manager's
        // stored status when the broadcast arrives.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra(EXTRA + "STATUS");
                // Strips the prefix, so a saved broadcast is logged as "PLAYLIST_SAVED SAVED".
                log.add(intent.getAction().substring((PM + "broadcast.").length()) + " "
                        + (status != null ? status : Radio185958_PlaylistManager.getStatus(app).name()));
            }
        }, filter);
        host = new AndroidHost();
    }

    @Test
    public void firstStartExpandsAndSavesThenNextStartLoadsTheSavedFile() {
        // With no file present, the load reports NOT_FOUND and the screen falls back to expanding
        // and saving.
        ActivityController<Radio185958> first = host.launch();
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_EXPANDED SAVED", "PLAYLIST_SAVED SAVED"), log);
        assertTrue(new File(app.getFilesDir(), FILE).isFile());
        assertEquals(STATIONS, rows(first.get()));
        // The first screen is torn down and log is cleared, so the second launch's broadcasts are
        // checked alone.
        first.pause().stop().destroy();
        host.settle();
        log.clear();

        Radio185958 next = host.launch().get();
        // The saved file loads as FRESH; the screen still saves afterwards.
        assertEquals(Arrays.asList("PLAYLIST_LOADED FRESH", "PLAYLIST_SAVED SAVED"), log);
        assertEquals(STATIONS, rows(next));
    }

    @Test
    public void staleOrCorruptFileIsExpandedAgain() throws Exception {
        // The timestamp is 25 hours old (25 × 3600 × 1000 = 90,000,000 ms), which the manager
        // reports as STALE.
        String stale = "{\"timestamp\":" + (System.currentTimeMillis() - 25L * 3600 * 1000)
                + ",\"id\":\"old\",\"shuffleMode\":\"SEQUENTIAL\",\"expandMode\":\"AUTOMATIC\",\"repeatMode\":\"OFF\","
                + "\"items\":[{\"uri\":\"http://localhost:9/old\",\"title\":\"Old Station\",\"type\":\"LIVE_STREAM\"}]}";
        // Each case pairs the file's content with the NOT_LOADED status it should produce.
        String[][] cases = {{stale, "STALE"}, {"not a playlist", "ERROR_LOADING"}};
        for (String[] c : cases) {
            // MODE_PRIVATE overwrites the file left by the previous case.
            try (OutputStream out = app.openFileOutput(FILE, Context.MODE_PRIVATE)) {
                out.write(c[0].getBytes("UTF-8"));
            }
            log.clear();
            ActivityController<Radio185958> radio = host.launch();
            assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED " + c[1], "PLAYLIST_EXPANDED SAVED", "PLAYLIST_SAVED SAVED"), log);
            assertEquals(STATIONS, rows(radio.get()));
            // Each case launches a fresh screen, so the earlier one is destroyed first.
            radio.pause().stop().destroy();
            host.settle();
        }
    }

    @Test
    public void refreshShowsSpinnerUntilExpandedOrExpandError() {
        Radio185958 radio = host.launch().get();
        MenuItem refresh = ((Toolbar) radio.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        log.clear();

        // The click swaps a progress view into the refresh item until the manager answers.
        shadowOf(radio).clickMenuItem(R.id.refresh);
        assertNotNull(refresh.getActionView());
        host.settle();
        assertNull(refresh.getActionView());
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED SAVED", "PLAYLIST_SAVED SAVED"), log);

        // The shared playlist the screen handed over is gone before the manager expands it.
        log.clear();
        shadowOf(radio).clickMenuItem(R.id.refresh);
        // Cleared after the click but before settle, so the expansion finds no playlist.
        Radio185958_PlaylistManager.setSharedPlaylist(null);
        assertNotNull(refresh.getActionView());
        host.settle();
        assertNull(refresh.getActionView());
        assertEquals(Arrays.asList("ERROR ERROR_EXPANDING"), log);
        // The failed expansion leaves the rows shown earlier in place.
        assertEquals(STATIONS, rows(radio));
    }

    @Test
    public void cancelEndsQueuedLoadAndExpand() {
        // The cancelled requests must leave this exact object as the shared playlist.
        Playlist base = new Playlist.PlaylistBuilder(app).build();
        base.id = "radio";
        Radio185958_PlaylistManager.setSharedPlaylist(base);
        Radio185958_PlaylistManager pm = host.service(Radio185958_PlaylistManager.class);
        // The worker looper is taken by reflection so that its queue can be held.
        Looper worker = ReflectionHelpers.getField(pm, "mServiceLooper");
        // While paused, LOAD and EXPAND stay queued on the worker, so CANCEL reaches the manager
        // first.
        shadowOf(worker).pause();
        pm.onStartCommand(request("LOAD", FILE), 0, 1);
        Intent expand = request("EXPAND", FILE)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Radio185958_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Radio185958_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Radio185958_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Radio185958_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        pm.onStartCommand(expand, 0, 2);
        // CANCEL is handled on the main thread while LOAD and EXPAND wait for the worker.
        pm.onStartCommand(request("CANCEL", null), 0, 3);
        // Releasing the worker runs both queued requests; each reports its own cancelled status
        // instead of running.
        shadowOf(worker).idle();
        // Runs the main-thread work that delivers the broadcasts to the receiver.
        shadowOf(Looper.getMainLooper()).idle();
        pm.onDestroy();

        assertEquals(Arrays.asList("ERROR CANCELLED_LOADING", "ERROR CANCELLED_EXPANDING"), log);
        // The stored status is the last one reported, the expansion's.
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Radio185958_PlaylistManager.getStatus(app));
        assertSame(base, Radio185958_PlaylistManager.getSharedPlaylist());
        // SAVE_AFTER_EXPANDING was set, but a cancelled expansion writes no file.
        assertFalse(new File(app.getFilesDir(), FILE).exists());
    }

    @Test
    public void loadOrSaveWithoutFileNameAnswersError() {
        // A shared playlist exists, so the errors can only come from the missing file name.
        Radio185958_PlaylistManager.setSharedPlaylist(new Playlist.PlaylistBuilder(app).build());
        app.startService(request("LOAD", null));
        host.settle();
        app.startService(request("SAVE", null));
        host.settle();
        assertEquals(Arrays.asList("ERROR ERROR_LOADING", "ERROR ERROR_SAVING"), log);
    }

    @Test
    public void savedFileLoadsTheSamePlaylist() throws Exception {
        // Every field is set, with an escaped quote, a null description and a null title, so that
        // writing and reading the file covers each of them.
        Playlist saved = new Playlist();
        saved.id = "radio";
        saved.title = "Stations";
        saved.description = "Local stations";
        saved.imageUrl = "http://localhost/art.png";
        saved.author = "Mivorio";
        saved.link = "http://localhost/";
        saved.source = "res";
        saved.folder = "sounds";
        saved.ownerClassName = Radio185958.class.getName();
        saved.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        saved.expandMode = Playlist.ExpandMode.AUTOMATIC;
        saved.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        saved.items.add(new AudioItem("http://localhost:8001/stream", "Jazz \"live\"", "Smooth, all day", AudioItem.TrackType.LIVE_STREAM));
        AudioItem asset = new AudioItem("jingle.mp3", "Jingle", null, AudioItem.TrackType.ASSET);
        asset.artist = "Band";
        asset.year = "1999";
        saved.items.add(asset);
        saved.items.add(new AudioItem("https://localhost/show.mp3", null, "Show", AudioItem.TrackType.REMOTE_FILE));
        // The current position is stored in the file as well as the items.
        saved.setCurrentIndex(1);
        Radio185958_PlaylistManager.setSharedPlaylist(saved);

        // Brackets the save so the file's timestamp must fall between these two clock readings.
        long before = System.currentTimeMillis();
        app.startService(request("SAVE", "round.json"));
        host.settle();
        long after = System.currentTimeMillis();
        // Reads the written file directly instead of through the manager.
        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.load(app, "round.json");
        assertTrue(file.timestamp >= before && file.timestamp <= after);

        // Cleared so the loaded playlist can only come from the file.
        Radio185958_PlaylistManager.setSharedPlaylist(null);
        app.startService(request("LOAD", "round.json"));
        host.settle();
        assertEquals(Arrays.asList("PLAYLIST_SAVED SAVED", "PLAYLIST_LOADED FRESH"), log);
        Playlist loaded = Radio185958_PlaylistManager.getSharedPlaylist();
        assertNotSame(saved, loaded);
        assertTrue(Playlist.contentMatcher().matches(saved, loaded));
        assertEquals(1, loaded.getCurrentIndex());
        // These three fields are compared one by one in addition to the content matcher.
        assertEquals(Arrays.asList(saved.imageUrl, saved.author, saved.link), Arrays.asList(loaded.imageUrl, loaded.author, loaded.link));
    }

    /**
     * Builds an explicit intent to the service; without a file name the FILENAME extra is left out
     * entirely.
     */
    private Intent request(String action, String fileName) {
        Intent intent = new Intent(PM + "action." + action, null, app, Radio185958_PlaylistManager.class);
        return (fileName != null ? intent.putExtra(EXTRA + "FILENAME", fileName) : intent);
    }

    /**
     * Only rows the RecyclerView has laid out as children are read, in screen order.
     */
    private static List<String> rows(Radio185958 radio) {
        RecyclerView list = radio.findViewById(R.id.recycler);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.playlist_item_title)).getText().toString());
        }
        return titles;
    }
}
