/*
 * Writes a playlist file holding the wanted tracks and launches the radio screen. It then
 * long-presses rows and picks context menu entries to check the track info dialog, the share
 * intent, and how the screen remembers a station whose status page failed. Live streams come from
 * RadioStation or from a local HttpServer whose status code and page each test sets; remote files
 * and assets take their tags from ShadowMediaMetadataRetriever. trackInfo runs the flow: choose
 * picks the entry, the progress dialog must show, idling the main looper ends the fetch, and the
 * dialog then on screen is returned.
 */
package com.mivorio.dev628627.app653478;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

/** The track info dialog and share of a station's context menu, and the dialog across recreation. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * Expected dialog texts are joined with this separator, so the assertions assume the screen
     * puts line.separator between lines.
     */
    private static final String NL = System.getProperty("line.separator");
    private AndroidHost host;
    private Radio185958 radio;
    private RadioStation station;
    private HttpServer server;
    /**
     * Counts every request that reaches the server of serve(), on any path and whatever reply is
     * sent.
     */
    private final AtomicInteger hits = new AtomicInteger();
    /**
     * Volatile because the server's handler thread reads code and page while the test thread
     * changes them between fetches.
     */
    private volatile int code = 200;
    private volatile String page = "";

    @After
    public void tearDown() {
        if (station != null) {
            station.stop();
        }
        if (server != null) {
            server.stop(0);
        }
    }

    /** Writes the app's playlist file (each track "uri|title|description|TYPE") and opens the screen, which loads it. */
    private ActivityController<Radio185958> open(String... tracks) throws IOException {
        // Transposes the rows so that columns[c][i] is field c of track i; "u|T|D|ASSET" puts u in
        // columns[0] and T in columns[1]. split takes a regex, hence the escaped pipe, and it
        // drops trailing empty fields. A track with fewer than four fields, or an empty last
        // field, therefore throws ArrayIndexOutOfBoundsException.
        String[][] columns = new String[4][tracks.length];
        for (int i = 0; i < tracks.length; i++) {
            String[] parts = tracks[i].split("\\|");
            for (int c = 0; c < 4; c++) {
                columns[c][i] = parts[c];
            }
        }
        // Expander receives four parallel arrays: URIs, titles, descriptions and type names.
        Playlist playlist = new Playlist.Expander("test", "Test").addTracks(columns[0], columns[1], columns[2], columns[3]).build();
        // Mode 0 is MODE_PRIVATE; the file is written before host.launch(), so it is in place when
        // the screen loads it.
        try (DataOutputStream out = new DataOutputStream(RuntimeEnvironment.getApplication()
                .openFileOutput("Radio185958_playlist.json", 0))) {
            new Playlist.PlaylistFile(playlist).write(out);
        }
        // A fresh host per call; the controller is returned so a test can recreate the activity.
        host = new AndroidHost();
        ActivityController<Radio185958> controller = host.launch();
        radio = controller.get();
        return controller;
    }

    /** Serves the status reply this test sets (code, page) on a free localhost port; returns its base URL. */
    private String serve() throws IOException {
        // Port 0 lets the system pick a free port, and the loopback address keeps it local;
        // backlog 0 asks for the default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // The handler reads code and page at request time, so a test may change them between
        // fetches.
        server.createContext("/", exchange -> {
            hits.incrementAndGet();
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            // An empty page gives length 0, which HttpServer treats as chunked, so the reply still
            // ends when the body stream closes.
            exchange.sendResponseHeaders(code, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // getPort gives the port actually bound, although 0 was asked for.
        return "http://localhost:" + server.getAddress().getPort();
    }

    /** Long-presses a station row and picks an entry of its context menu, as a user would. */
    private void choose(int row, String entry) {
        RecyclerView list = radio.findViewById(R.id.recycler);
        // performLongClick returns false when nothing handles the long press, and the assertion
        // fails here rather than later.
        assertTrue(list.getChildAt(row).performLongClick());
        // The latest dialog must be an AlertDialog with a list; any other dialog type throws
        // ClassCastException.
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < menu.getCount(); i++) {
            // Entries match on the list item's toString, so labels must be exact.
            if (entry.equals(menu.getItemAtPosition(i).toString())) {
                shadowOf(menu).performItemClick(i);
                return;
            }
        }
        throw new AssertionError("no context menu entry " + entry);
    }

    /**
     * Track info of a row: the progress dialog shows until the fetch ends and is then removed;
     * returns the track info dialog, or null when none shows.
     */
    private Dialog trackInfo(int row) {
        choose(row, "Track info");
        Dialog progress = ShadowDialog.getLatestDialog();
        // This is checked before idling, so the fetch's result must not have been handled yet when
        // the pick returns.
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        // idle runs every task queued on the main looper, through which the result arrives and the
        // progress dialog is dismissed.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(!progress.isShowing());
        return shown();
    }

    /** The dialog on screen, or null. */
    private static Dialog shown() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // After a failure that shows only a toast, the latest dialog is the dismissed progress
        // dialog, so this returns null.
        return (dialog != null) && dialog.isShowing() ? dialog : null;
    }

    /** The text of a section of the track info dialog, or null when the section is hidden. */
    private static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // INVISIBLE and GONE both give null, which the tests use to assert that a section is
        // hidden.
        return (view.getVisibility() == View.VISIBLE) ? view.getText().toString() : null;
    }

    @Test
    public void trackInfoOfLiveStationShowsItsStatusPage() throws Exception {
        // Port 0 picks a free port; the station allows at most 40 listeners, and its status line
        // reports that figure.
        station = RadioStation.start(0, "Blue in Green", 40);
        open("http://localhost:" + station.getPort() + "/stream|Test FM|Jazz all night|LIVE_STREAM");

        Dialog dialog = trackInfo(0);

        assertTrue(dialog.isShowing());
        assertEquals("Test FM" + NL + NL + "Blue in Green", text(dialog, R.id.title_text));
        // The station serves "0,1,0,40,0,128,Blue in Green": listeners, online flag, peak, max,
        // unique, bitrate, title. Listeners are 0 because RadioStation counts only stream
        // connections, not 7.html requests. The bitrate 128 is 8000 samples × 2 bytes × 8 bits /
        // 1000.
        assertEquals("Online" + NL + "Listeners: 0 (0 unique)" + NL + "Peak listeners: 0" + NL
                + "Max listeners: 40" + NL + "Bitrate: 128 kbps", text(dialog, R.id.shoutcast_text));
        assertEquals("Jazz all night", text(dialog, R.id.description_text));
        // A successful status fetch leaves lastBad7Html unset.
        assertNull(radio.lastBad7Html);
    }

    @Test
    public void shareSendsListeningToWithTitleAndLink() {
        // Uses the default sample stations without open(), so station and server stay null and
        // tearDown skips them.
        radio = new AndroidHost().launch().get();

        choose(0, "Share");

        Intent sent = shadowOf(radio).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to Morning Jazz http://localhost:8001/stream", sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void statusPageFieldsAndSongTitleWithCommas() throws Exception {
        open(serve() + "/live|Test FM|Talk|LIVE_STREAM");
        // Setting the page after open() is enough, because the handler reads it only when the
        // fetch arrives.
        page = "<html><body>5,0,9,50,3,96,Live, Loud, Late</body></html>";

        Dialog dialog = trackInfo(0);

        // Everything after the sixth comma, commas included, is the song title.
        assertEquals("Test FM" + NL + NL + "Live, Loud, Late", text(dialog, R.id.title_text));
        // Reading "5,0,9,50,3,96": 5 listeners, 0 so Offline, peak 9, max 50, 3 unique, 96 kbps.
        assertEquals("Offline" + NL + "Listeners: 5 (3 unique)" + NL + "Peak listeners: 9" + NL
                + "Max listeners: 50" + NL + "Bitrate: 96 kbps", text(dialog, R.id.shoutcast_text));
    }

    @Test
    public void failedStatusPageIsRememberedAndNotFetchedAgain() throws Exception {
        String base = serve();
        // Starting and then stopping a station leaves a localhost port with nothing listening, so
        // connecting to it fails.
        RadioStation gone = RadioStation.start(0, "Gone");
        String closed = "http://localhost:" + gone.getPort() + "/stream";
        gone.stop();
        // One track per failure kind: a 404 from the server, a refused connection, a reply not in
        // status-line form, and an rtsp URI.
        open(base + "/a|Error FM|Desc A|LIVE_STREAM", closed + "|Closed FM|Desc B|LIVE_STREAM",
                base + "/c|Garbled FM|Desc C|LIVE_STREAM", "rtsp://localhost/d|Rtsp FM|Desc D|LIVE_STREAM");

        // -1: an HTTP error
        code = 404;
        Dialog dialog = trackInfo(0);
        // The remembered value is the track's URI as written in the playlist, not the 7.html
        // address.
        assertEquals(base + "/a", radio.lastBad7Html);
        assertEquals("Error FM", text(dialog, R.id.title_text));
        assertNull(text(dialog, R.id.shoutcast_text));
        assertEquals("Desc A", text(dialog, R.id.description_text));
        // Asked again, the remembered station is not fetched, and the dialog still opens
        code = 200;
        page = "<html><body>1,1,1,32,1,128,Song</body></html>";
        dialog = trackInfo(0);
        // Still 1: the second trackInfo on row 0 made no request, although the server now answers
        // 200.
        assertEquals(1, hits.get());
        assertTrue(dialog.isShowing());
        assertEquals("Error FM", text(dialog, R.id.title_text));
        assertNull(text(dialog, R.id.shoutcast_text));
        assertEquals("Desc A", text(dialog, R.id.description_text));

        // -1: no connection
        assertEquals("Closed FM", text(trackInfo(1), R.id.title_text));
        // The refused station replaces the earlier URI in lastBad7Html.
        assertEquals(closed, radio.lastBad7Html);

        // -3: a reply not in 7.html form
        page = "<html><body>Not a status page</body></html>";
        assertEquals("Garbled FM", text(trackInfo(2), R.id.title_text));
        assertEquals(base + "/c", radio.lastBad7Html);

        // Any other code (a stream that has no HTTP status page) is not remembered
        assertEquals("Rtsp FM", text(trackInfo(3), R.id.title_text));
        // Unchanged: after the rtsp track, lastBad7Html still names /c.
        assertEquals(base + "/c", radio.lastBad7Html);
    }

    @Test
    public void remoteFileShowsTagsOrToastsWhenUnreadable() throws Exception {
        String tagged = "http://localhost/tagged.mp3";
        String broken = "http://localhost/broken.mp3";
        // addMetadata with a string registers tags for that URL as a data source.
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Miles");
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Kind of Blue");
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_YEAR, "1959");
        // Setting this URL as a data source throws IllegalArgumentException.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(broken), new IllegalArgumentException());
        open(tagged + "|Tagged|A file|REMOTE_FILE", broken + "|Broken|Another file|REMOTE_FILE");

        Dialog dialog = trackInfo(0);
        assertEquals("Tagged", text(dialog, R.id.title_text));
        assertEquals("Miles", text(dialog, R.id.artist_text));
        assertEquals("Kind of Blue", text(dialog, R.id.album_text));
        assertEquals("1959", text(dialog, R.id.year_text));
        assertNull(text(dialog, R.id.shoutcast_text));
        assertEquals("A file", text(dialog, R.id.description_text));

        // An unreadable remote file shows no dialog: trackInfo still sees the progress dialog
        // dismissed and returns null.
        assertNull(trackInfo(1));
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void assetThatCannotBeOpenedShowsTitleAndDescription() throws Exception {
        // The app ships no assets, so opening one fails: the screen posts TrackInfoWithoutMetadata
        open("song.mp3|Asset Song|Bundled|ASSET");

        Dialog dialog = trackInfo(0);

        assertTrue(dialog.isShowing());
        assertEquals("Asset Song", text(dialog, R.id.title_text));
        assertNull(text(dialog, R.id.artist_text));
        assertNull(text(dialog, R.id.year_text));
        assertEquals("Bundled", text(dialog, R.id.description_text));
    }

    @Test
    public void assetInfoTaskShowsTagsOfAnOpenedFileOrFallsBack() throws Exception {
        // What the screen would hand on for an asset it can open: the task with TrackInfoCallback
        // and TrackInfoWithoutMetadata
        open("song.mp3|Asset Song|Bundled|ASSET");
        // Built by hand with the same fields as the playlist row, because the task is constructed
        // directly here.
        AudioItem item = new AudioItem("song.mp3", "Asset Song", "Bundled", AudioItem.TrackType.ASSET);
        File file = new File(radio.getFilesDir(), "song.mp3");
        // An empty file is enough, since the retriever's answers come from the registered data
        // sources; createNewFile returns false if the file already exists.
        assertTrue(file.createNewFile());
        // Two descriptors on the same file give two FileDescriptor objects, which Robolectric keys
        // as separate data sources: one with tags, one that throws.
        AssetFileDescriptor tagged = new AssetFileDescriptor(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, 0);
        AssetFileDescriptor broken = new AssetFileDescriptor(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, 0);
        DataSource source = DataSource.toDataSource(tagged.getFileDescriptor(), 0, 0);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Miles");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1959");
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(broken.getFileDescriptor(), 0, 0), new IllegalArgumentException());

        // The task gets the success callback and the fallback; idle then runs what it posted to
        // the main looper.
        new AssetInfoTask(new TrackInfoCallback(radio, item), new TrackInfoWithoutMetadata(radio, item)).execute(tagged);
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = shown();
        assertEquals("Asset Song", text(dialog, R.id.title_text));
        assertEquals("Miles", text(dialog, R.id.artist_text));
        // No album was registered, so that section stays hidden.
        assertNull(text(dialog, R.id.album_text));
        assertEquals("1959", text(dialog, R.id.year_text));

        new AssetInfoTask(new TrackInfoCallback(radio, item), new TrackInfoWithoutMetadata(radio, item)).execute(broken);
        shadowOf(Looper.getMainLooper()).idle();
        dialog = shown();
        assertEquals("Asset Song", text(dialog, R.id.title_text));
        // The failing descriptor falls back: the tag sections are hidden, but the title and
        // description still show.
        assertNull(text(dialog, R.id.artist_text));
        assertEquals("Bundled", text(dialog, R.id.description_text));
    }

    @Test
    public void dialogComesBackWithTextAndScrollOnRecreation() throws Exception {
        station = RadioStation.start(0, "Round Midnight");
        StringBuilder description = new StringBuilder("Line 1");
        // Eighty lines make the description taller than the ScrollView; scrollTo clamps to the
        // content, so a short text could not reach 300.
        for (int i = 2; i <= 80; i++) {
            description.append(NL).append("Line ").append(i);
        }
        ActivityController<Radio185958> controller = open("http://localhost:" + station.getPort()
                + "/stream|Test FM|" + description + "|LIVE_STREAM");
        Dialog dialog = trackInfo(0);
        ScrollView scroll = dialog.findViewById(R.id.scrollview);
        scroll.scrollTo(0, 300);
        assertEquals(300, scroll.getScrollY());

        // recreate destroys the activity and builds a new one; settle lets the new one finish
        // restoring.
        controller.recreate();
        host.settle();

        Dialog again = shown();
        // A new Dialog object must be showing, not the old one.
        assertTrue(again != dialog && again.isShowing());
        for (int id : new int[]{R.id.title_text, R.id.shoutcast_text, R.id.description_text}) {
            // The old dialog's views are still readable, so they serve as the expected texts.
            assertEquals(text(dialog, id), text(again, id));
        }
        assertEquals(300, ((ScrollView) again.findViewById(R.id.scrollview)).getScrollY());
    }
}
