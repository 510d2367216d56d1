/*
 * Drives the radio screen through AndroidHost the way a user would, by clicking rows, buttons,
 * option items and indicators. It then checks the visible texts, button visibility, the service's
 * foreground notification, its shuffle and repeat modes, and the values written to the screen's
 * SharedPreferences. Playback runs on Robolectric's ShadowMediaPlayer, and time moves only by
 * idling the main looper, so the elapsed time and the pause blink are checked deterministically.
 * Every click or menu pick goes through a helper that calls host.settle() afterwards.
 */
package com.mivorio.dev628627.app653478;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;

/**
 * The radio screen as a user sees it, with the real services joined by the host.
 */
@RunWith(RobolectricTestRunner.class)
public class RadioScreenTest {
    private AndroidHost host;
    private Radio185958 radio;

    @Before
    public void setUp() {
        // The shared playlist is set through a static method, so it outlives a single test in the
        // same JVM; nulling it first keeps an earlier test's playlist out.
        Radio185958_PlaylistManager.setSharedPlaylist(null);
        // Every station is playable and prepares at once; an hour is longer than any test runs.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(3600000, 0));
        host = new AndroidHost();
    }

    @Test
    public void launcherScreenShowsTheSampleStations() {
        radio = host.launch().get();
        RecyclerView list = radio.findViewById(R.id.recycler);
        // Only laid-out rows are counted, so this also checks that all three sample stations fit
        // on screen at once.
        assertEquals(3, list.getChildCount());
        assertEquals("Morning Jazz", rowTitle(0));
        assertEquals("City Talk", rowTitle(1));
        assertEquals("Classic Hits", rowTitle(2));
        assertTrue(shows(R.id.play));
        assertFalse(shows(R.id.pause));
    }

    @Test
    public void tapPausePlayAndStopAStation() {
        radio = host.launch().get();
        // Row 1 is the second station, City Talk.
        click(((RecyclerView) radio.findViewById(R.id.recycler)).getChildAt(1));
        assertEquals("City Talk", text(R.id.track_title));
        assertFalse(shows(R.id.play));
        assertTrue(shows(R.id.pause));
        // The notification text is the track title followed by " (Playing)".
        Notification notification = shadowOf(host.service(AudioService.class)).getLastForegroundNotification();
        assertEquals("City Talk (Playing)", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Idling moves the main looper's clock by 2000 ms; the time reads minutes and zero-padded
        // seconds, so two seconds show as "0:02".
        idle(2000);
        assertEquals("0:02", text(R.id.time_current));

        click(R.id.pause);
        assertTrue(shows(R.id.play));
        assertFalse(shows(R.id.pause));
        // The time blinks every half second while paused
        idle(500);
        assertFalse(shows(R.id.time_current));
        // The time is back at 1000 ms and hidden again at 1500 ms, so the hidden and shown phases
        // each last half a second.
        idle(500);
        assertTrue(shows(R.id.time_current));
        idle(500);
        assertFalse(shows(R.id.time_current));

        click(R.id.play);
        assertTrue(shows(R.id.pause));
        assertTrue(shows(R.id.time_current));
        idle(1000);
        assertTrue(shows(R.id.time_current));
        assertEquals("City Talk", text(R.id.track_title));

        // Stop resets the time to "0:00", empties the title and brings back the play button.
        click(R.id.stop);
        assertEquals("0:00", text(R.id.time_current));
        assertEquals("", text(R.id.track_title));
        assertTrue(shows(R.id.play));
    }

    @Test
    public void playerErrorShowsItsText() {
        // addException makes preparing this data source fail with IOException; this URL is Morning
        // Jazz's stream, as the share text checked below shows.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://localhost:8001/stream"), new IOException());
        radio = host.launch().get();
        // No station chosen yet: play starts the first one
        click(R.id.play);
        // On failure the title line carries "Unable to play " plus the station title, and the play
        // button shows again.
        assertEquals("Unable to play Morning Jazz", text(R.id.track_title));
        assertTrue(shows(R.id.play));
    }

    @Test
    public void optionsMenuItemsActOnServiceAndPlaylistAndAreStored() {
        radio = host.launch().get();
        click(((RecyclerView) radio.findViewById(R.id.recycler)).getChildAt(0));
        AudioService service = host.service(AudioService.class);
        // Mode 0 is Context.MODE_PRIVATE; this file name is where the screen stores its mode
        // choices.
        SharedPreferences prefs = radio.getSharedPreferences("com.mivorio.dev628627.app653478.AudioActivity", 0);

        menu(R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        menu(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
        assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
        // ids and modes are parallel arrays: picking ids[i] must leave modes[i] on the playlist
        // and its enum name under REPEAT_MODE.
        int[] ids = {R.id.repeat_mode_single, R.id.repeat_mode_all, R.id.repeat_mode_off};
        Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF};
        for (int i = 0; i < ids.length; i++) {
            menu(ids[i]);
            assertEquals(modes[i], service.getPlaylist().repeatMode);
            assertEquals(modes[i].name(), prefs.getString("REPEAT_MODE", null));
        }

        menu(R.id.share);
        // getNextStartedActivity returns the next started intent and removes it from Robolectric's
        // queue.
        Intent share = shadowOf(radio).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Morning Jazz http://localhost:8001/stream", share.getStringExtra(Intent.EXTRA_TEXT));
        menu(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());

        menu(R.id.stop);
        assertTrue(service.isStopped());
        assertEquals("", text(R.id.track_title));
        assertTrue(shows(R.id.play));
    }

    @Test
    public void storedShuffleIsLoadedAndIndicatorsToggleShuffleAndCycleRepeat() {
        // commit finishes before it returns, so the value is stored before the screen launches and
        // reads it.
        RuntimeEnvironment.getApplication().getSharedPreferences("com.mivorio.dev628627.app653478.AudioActivity", 0)
                .edit().putString("PLAYLIST_MODE", "SHUFFLE").commit();
        radio = host.launch().get();
        click(((RecyclerView) radio.findViewById(R.id.recycler)).getChildAt(0));
        AudioService service = host.service(AudioService.class);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());

        // A bare View carrying only the indicator id is passed straight to onClick, so the test
        // relies on the handler choosing its action by view id.
        View shuffle = new View(radio);
        shuffle.setId(R.id.indicator_shuffle);
        radio.onClick(shuffle);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
        // Starting from the stored SHUFFLE, each click toggles between the two modes.
        radio.onClick(shuffle);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        View repeat = new View(radio);
        repeat.setId(R.id.indicator_repeat);
        // Each click moves repeat one step, and the expected order is ONE_TRACK, then ALL_TRACKS,
        // then OFF.
        for (Playlist.RepeatMode mode : new Playlist.RepeatMode[]{Playlist.RepeatMode.ONE_TRACK,
                Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF}) {
            radio.onClick(repeat);
            assertEquals(mode, service.getPlaylist().repeatMode);
        }
    }

    private String rowTitle(int row) {
        RecyclerView list = radio.findViewById(R.id.recycler);
        // getChildAt returns null for a row that is not laid out, which then fails with
        // NullPointerException.
        return ((TextView) list.getChildAt(row).findViewById(R.id.playlist_item_title)).getText().toString();
    }

    private String text(int id) {
        return ((TextView) radio.findViewById(id)).getText().toString();
    }

    private boolean shows(int id) {
        // INVISIBLE and GONE both count as not shown.
        return radio.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void click(int id) {
        click(radio.findViewById(id));
    }

    private void click(View view) {
        // performClick runs the click listener at once, and settle follows before the caller
        // asserts.
        view.performClick();
        host.settle();
    }

    private void menu(int id) {
        // clickMenuItem hands the id to the activity as if that options menu item were tapped.
        shadowOf(radio).clickMenuItem(id);
        host.settle();
    }

    private static void idle(long ms) {
        // idleFor moves the main looper's clock forward and runs each task that falls due within
        // that span, which is what drives the time display and the blink.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
