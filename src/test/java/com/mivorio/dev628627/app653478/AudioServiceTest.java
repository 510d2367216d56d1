/*
 * Drives AudioService and SoundboardService by starting them with action intents that AndroidHost
 * delivers, with Robolectric's MediaPlayer shadow playing in place of real media. Playback moves
 * forward only as the test advances the main looper's clock with idle. Playlists are set on the
 * service object directly before the first PLAY. Each test builds a new host and so gets new
 * service instances. Broadcasts are read from the application's record, which grows for the whole
 * test.
 */
package com.mivorio.dev628627.app653478;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

/**
 * AudioService and SoundboardService driven by their action intents, as the host delivers them.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String BASE = "com.mivorio.dev628627.app653478.";
    private static final String SOUNDBOARD = BASE + "soundboard.action.";

    private AndroidHost host;
    private Application app;

    @Before
    public void setUp() {
        // Every source is playable, prepares at once and lasts ten seconds.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        host = new AndroidHost();
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void soundboardActionsPlayASoundOnceWithoutTrackBroadcasts() {
        SoundboardService sb = host.service(SoundboardService.class);
        String url = "http://localhost/ding.mp3";
        // Plays the given URL, which also becomes the track title.
        send(SoundboardService.class, new Intent(SOUNDBOARD + "URL").putExtra(BASE + "extra.URL", url));
        assertTrue(sb.isPlaying());
        assertEquals(url, sb.getTrackTitle());
        idle(2000);
        // The shadow's position follows the looper clock, so 2000 ms of idling puts it at 2000.
        assertEquals(2000, sb.getPosition());
        // PLAY while playing starts the sound again
        send(SoundboardService.class, new Intent(SoundboardService.ACTION_PLAY));
        assertTrue(sb.isPlaying());
        assertEquals(0, sb.getPosition());
        idle(1000);
        // After another 1000 ms of play, REWIND puts the position back to 0.
        send(SoundboardService.class, new Intent(SoundboardService.ACTION_REWIND));
        assertEquals(0, sb.getPosition());

        // A pause the user asked for is not undone by PLAY_IF_PAUSED; one made for them is
        send(SoundboardService.class, new Intent(SoundboardService.ACTION_PAUSE));
        send(SoundboardService.class, new Intent(SOUNDBOARD + "PLAY_IF_PAUSED"));
        assertTrue(sb.isPaused());
        send(SoundboardService.class, new Intent(SoundboardService.ACTION_PLAY));
        assertTrue(sb.isPlaying());
        send(SoundboardService.class, new Intent(SOUNDBOARD + "PAUSE_IF_PLAYING"));
        assertTrue(sb.isPaused());
        send(SoundboardService.class, new Intent(SOUNDBOARD + "PLAY_IF_PAUSED"));
        assertTrue(sb.isPlaying());
        // Nothing to skip to: the sound stops
        send(SoundboardService.class, new Intent(SoundboardService.ACTION_SKIP));
        assertTrue(sb.isStopped());
        send(SoundboardService.class, new Intent(SOUNDBOARD + "URL").putExtra(BASE + "extra.URL", url));
        send(SoundboardService.class, new Intent(SoundboardService.ACTION_STOP));
        assertTrue(sb.isStopped());

        // At its end the sound stops, and the playlist does not advance
        Playlist sounds = playlist("a", "b");
        // A playlist on the soundboard, at index 0, to show that the end of a sound leaves the
        // index alone.
        sounds.setCurrentIndex(0);
        sb.setPlaylist(sounds);
        send(SoundboardService.class, new Intent(SOUNDBOARD + "URL").putExtra(BASE + "extra.URL", url));
        // 10000 ms is the whole duration, so the sound reaches its end.
        idle(10000);
        assertTrue(sb.isStopped());
        assertEquals(0, sounds.getCurrentIndex());
        // The sum is zero only if none of the four track broadcasts was sent at any point in this
        // test.
        assertEquals(0, broadcasts("TRACK_CHANGED").size() + broadcasts("NOW_PLAYING_TEXT_CHANGED").size()
                + broadcasts("POSITION_CHANGED").size() + broadcasts("ERROR").size());
    }

    @Test
    public void stateBroadcastsCarryStatePlayerTypeAndItem() {
        AudioService service = host.service(AudioService.class);
        service.setPlaylist(playlist("a", "b"));
        // An arbitrary value, checked for being carried on every state broadcast.
        service.playerType = 3;
        play(1);
        send(AudioService.class, new Intent(AudioService.ACTION_PAUSE));
        send(AudioService.class, new Intent(AudioService.ACTION_STOP));
        List<Intent> states = broadcasts("STATE_CHANGED");
        // The order is Preparing, Playing, Paused, Stopped.
        assertEquals("[Preparing, Playing, Paused, Stopped]", states.stream()
                .map(i -> i.getStringExtra(BASE + "extra.STATE")).collect(Collectors.toList()).toString());
        for (Intent state : states) {
            assertEquals(3, state.getIntExtra(BASE + "extra.PLAYER_TYPE", -1));
            assertEquals("b", state.<AudioItem>getParcelableExtra(BASE + "extra.CURRENT_ITEM").title);
        }
        assertEquals(AudioService.PlayerState.Stopped, service.getPlaylist().playerState);
        assertEquals("b", broadcasts("TRACK_CHANGED").get(0).<AudioItem>getParcelableExtra(BASE + "extra.CURRENT_ITEM").title);
        assertEquals("b", broadcasts("NOW_PLAYING_TEXT_CHANGED").get(0).getStringExtra(BASE + "extra.NOW_PLAYING_TEXT"));
    }

    @Test
    public void nextAndPreviousFollowShuffleAndRepeat() {
        AudioService service = host.service(AudioService.class);
        Playlist list = playlist("a", "b", "c");
        service.setPlaylist(list);
        // Starts at a, next gives b, two previous go back to a. With repeat off, a previous at the
        // first track stays on a.
        play(0);
        move(AudioService.ACTION_NEXT);
        assertPlaying(service, "b");
        move(AudioService.ACTION_PREVIOUS);
        move(AudioService.ACTION_PREVIOUS);
        assertPlaying(service, "a");
        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // With ALL_TRACKS, previous from a wraps to c and next from c wraps to a.
        move(AudioService.ACTION_PREVIOUS);
        assertPlaying(service, "c");
        move(AudioService.ACTION_NEXT);
        assertPlaying(service, "a");
        list.repeatMode = Playlist.RepeatMode.OFF;
        // With repeat off, next from the last track, index 2, stops playback.
        play(2);
        move(AudioService.ACTION_NEXT);
        assertTrue(service.isStopped());

        list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        play(0);
        // With three items, each of ten shuffled moves lands on another index and keeps playing.
        for (int i = 0; i < 10; i++) {
            int before = list.getCurrentIndex();
            move(AudioService.ACTION_NEXT);
            assertNotEquals(before, list.getCurrentIndex());
            assertTrue(service.isPlaying());
        }
    }

    @Test
    public void endOfTrackAdvancesByRepeatMode() {
        AudioService service = host.service(AudioService.class);
        Playlist list = playlist("a", "b");
        service.setPlaylist(list);
        play(0);
        // The end of a advances to b. The end of b with repeat off stops and leaves the index at
        // 1.
        idle(10000);
        assertPlaying(service, "b");
        idle(10000);
        assertTrue(service.isStopped());
        assertEquals(1, list.getCurrentIndex());

        // ONE_TRACK plays a again at its end. ALL_TRACKS wraps from b back to a.
        list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        play(0);
        idle(10000);
        assertPlaying(service, "a");
        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        play(1);
        idle(10000);
        assertPlaying(service, "a");
    }

    @Test
    public void playerErrorStopsAndBroadcastsItsMessage() {
        AudioService service = host.service(AudioService.class);
        service.setPlaylist(playlist("a"));
        play(0);
        // Raises an error on the player (what 1, extra 0). idle(0) then runs whatever the service
        // posts in answer.
        shadowOf(service.audioPlayer).invokeErrorListener(1, 0);
        idle(0);
        assertTrue(service.isStopped());
        // The error also takes the service out of the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());
        List<Intent> states = broadcasts("STATE_CHANGED");
        assertEquals("Stopped", states.get(states.size() - 1).getStringExtra(BASE + "extra.STATE"));
        assertEquals("Unable to play a", broadcasts("ERROR").get(0).getStringExtra(BASE + "extra.ERROR_MESSAGE"));
    }

    private static Playlist playlist(String... titles) {
        Playlist list = new Playlist();
        for (String title : titles) {
            list.items.add(new AudioItem("http://localhost/" + title + ".mp3", title, "", AudioItem.TrackType.REMOTE_FILE));
        }
        return list;
    }

    private void play(int index) {
        send(AudioService.class, new Intent(AudioService.ACTION_PLAY).putExtra(BASE + "extra.TRACK_INDEX", index));
    }

    private void move(String action) {
        send(AudioService.class, new Intent(action));
    }

    private void send(Class<?> serviceClass, Intent intent) {
        // setClass makes the intent explicit, so the host can find which service class to deliver
        // it to.
        app.startService(intent.setClass(app, serviceClass));
        host.settle();
    }

    private List<Intent> broadcasts(String name) {
        return shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> (BASE + "broadcast." + name).equals(i.getAction())).collect(Collectors.toList());
    }

    private static void assertPlaying(AudioService service, String title) {
        assertTrue(service.isPlaying());
        assertEquals(title, service.getTrackTitle());
    }

    private static void idle(long ms) {
        // Advances the main looper's clock by ms and runs everything that comes due, including the
        // media shadow's completion.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
