/*
 * Runs a foreground service that turns action intents into playback of its playlist's items
 * through one AudioPlayer at a time, and reports each change as a broadcast. onStartCommand
 * dispatches each action; play, skip, previous and playUrl all end in playItem, which releases the
 * old player, builds a new one and prepares it asynchronously. onPrepared then sets Playing, asks
 * for audio focus, puts up the ongoing notification and starts the position loop. playbackState is
 * the state most methods check before acting, and setPlaybackState copies it into the playlist and
 * broadcasts it. Completion advances by the playlist's modes or stops; any prepare or playback
 * error goes through fail, which stops and broadcasts an error message.
 */
package com.mivorio.dev628627.app653478;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.io.IOException;

/**
 * Plays the current item of its playlist and broadcasts what it does. Clients bind to it for its
 * state and send it the action intents below.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlayerState {
        Stopped,
        Preparing,
        Playing,
        Paused
    }

    enum AudioFocusState {
        NoFocus,
        Focused
    }

    private static final String ACTION_BASE = "com.mivorio.dev628627.app653478.audio.action.";
    public static final String ACTION_START = ACTION_BASE + "START";
    public static final String ACTION_PLAY = ACTION_BASE + "PLAY";
    public static final String ACTION_PAUSE = ACTION_BASE + "PAUSE";
    public static final String ACTION_STOP = ACTION_BASE + "STOP";
    public static final String ACTION_SKIP = ACTION_BASE + "SKIP";
    public static final String ACTION_REWIND = ACTION_BASE + "REWIND";
    public static final String ACTION_PREVIOUS = ACTION_BASE + "PREVIOUS";
    public static final String ACTION_NEXT = ACTION_BASE + "NEXT";
    public static final String ACTION_URL = ACTION_BASE + "URL";
    public static final String ACTION_PAUSE_IF_PLAYING = ACTION_BASE + "PAUSE_IF_PLAYING";
    public static final String ACTION_PLAY_IF_PAUSED = ACTION_BASE + "PLAY_IF_PAUSED";

    private static final String BROADCAST_BASE = "com.mivorio.dev628627.app653478.broadcast.";
    private static final String EXTRA_BASE = "com.mivorio.dev628627.app653478.extra.";
    private static final String NOTIFICATION_CHANNEL = "playback";
    private static final int NOTIFICATION_ID = 1;

    /**
     * Set by clients; sent with every state broadcast.
     */
    public int playerType;
    /**
     * Change it only through setPlaybackState, which keeps the playlist's copy in step and
     * broadcasts; pause, stop, rewind and getPosition compare against it before acting.
     */
    PlayerState playbackState = PlayerState.Stopped;
    /**
     * Null before the first item and after releasePlayer; playItem builds a new instance for every
     * item and never reuses one.
     */
    AudioPlayer audioPlayer;
    /**
     * Only requestFocus writes it, and only to Focused, so after one granted request the
     * AudioManager is not asked again.
     */
    AudioFocusState focusState = AudioFocusState.NoFocus;
    AudioFocusHelper focusHelper;

    private Playlist playlist;
    private AudioItem currentItem;
    private boolean useCache;
    /**
     * Set by playItem: false for assets, true when no downloaded copy exists at the cache path;
     * isStreaming also requires a state other than Stopped.
     */
    private boolean streaming;
    /**
     * Set on each real pause; playIfPaused resumes only when the last pause came from
     * PAUSE_IF_PLAYING rather than from the user.
     */
    private boolean pausedByUser;
    /**
     * Built on the main thread where the service is constructed, so positionUpdater and its
     * re-posts run on that thread.
     */
    private final Handler handler = new Handler();

    /**
     * Reports the position once a second while playing.
     */
    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            // The loop ends by itself once the state leaves Playing, even if no removeCallbacks
            // call cancels it.
            if (isPlaying()) {
                onPositionChanged(getTrackTitle(), getPosition());
                // Re-posts every 1000 ms; a track that plays for 5 s yields about five position
                // broadcasts.
                handler.postDelayed(this, 1000);
            }
        }
    };

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getSkipAction() {
        return ACTION_SKIP;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getRewindAction() {
        return ACTION_REWIND;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        focusHelper = new AudioFocusHelper(this);
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(positionUpdater);
        releasePlayer();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder built around this instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Actions with no branch, ACTION_START among them, have no effect beyond the service being
        // started.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_PLAY.equals(action)) {
                play(intent);
            } else if (ACTION_PAUSE.equals(action)) {
                pause(true);
            } else if (ACTION_SKIP.equals(action) || ACTION_NEXT.equals(action)) {
                skip();
            } else if (ACTION_PREVIOUS.equals(action)) {
                previous();
            } else if (ACTION_STOP.equals(action)) {
                stop();
            } else if (ACTION_REWIND.equals(action)) {
                rewind();
            } else if (ACTION_URL.equals(action)) {
                playUrl(intent);
            } else if (ACTION_PAUSE_IF_PLAYING.equals(action)) {
                pauseIfPlaying();
            } else if (ACTION_PLAY_IF_PAUSED.equals(action)) {
                playIfPaused(intent);
            }
        }
        // If the process is killed the system does not restart the service, so playback is not
        // resumed.
        return START_NOT_STICKY;
    }

    /**
     * Plays the playlist item at the intent's TRACK_INDEX, or the current one. A paused item
     * resumes; an item already playing or preparing goes on. Without a playlist, a paused one-off
     * item (URL) resumes.
     */
    void play(Intent intent) {
        // An empty or missing playlist never starts a new item; a stopped player stays stopped.
        if ((playlist == null) || (playlist.size() == 0)) {
            if ((audioPlayer != null) && (playbackState == PlayerState.Paused)) {
                resume();
            }
            return;
        }
        // A missing extra gives -1; when isValidIndex rejects the index, the current index is
        // kept, or reset to 0 when that is invalid too.
        int index = (intent != null) ? intent.getIntExtra(EXTRA_BASE + "TRACK_INDEX", -1) : -1;
        if (playlist.isValidIndex(index)) {
            playlist.setCurrentIndex(index);
        } else if (!playlist.isValidIndex(playlist.getCurrentIndex())) {
            playlist.setCurrentIndex(0);
        }
        AudioItem item = playlist.getCurrentItem();
        if ((audioPlayer != null) && AudioItem.areSame(item, currentItem)) {
            if (playbackState == PlayerState.Paused) {
                resume();
            }
            return;
        }
        // getSourceType returns 1 here, so items open from their URIs unless a subclass returns 2.
        playItem(item, getSourceType() == 2);
    }

    /**
     * Reuses the already prepared player instead of preparing again, and rebuilds the notification
     * text from the current title.
     */
    private void resume() {
        setPlaybackState(PlayerState.Playing);
        updateNotification(getTrackTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        startPlaying();
    }

    /**
     * Plays the URL in the intent's URL extra as a one-off item.
     */
    void playUrl(Intent intent) {
        String url = intent.getStringExtra(EXTRA_BASE + "URL");
        if ((url != null) && (url.length() > 0)) {
            // The URL doubles as the title; fromAssets is false, so a downloaded copy is played
            // when useCache is set and the file exists.
            playItem(new AudioItem(url, url, "", AudioItem.TrackType.REMOTE_FILE), false);
        }
    }

    /**
     * byUser tells a pause the user asked for from one made for them (PAUSE_IF_PLAYING), which
     * PLAY_IF_PAUSED may undo.
     */
    void pause(boolean byUser) {
        // Acts only while Playing; a pause during Preparing is ignored and the item still starts
        // once prepared.
        if ((audioPlayer != null) && (playbackState == PlayerState.Playing)) {
            audioPlayer.pause();
            pausedByUser = byUser;
            setPlaybackState(PlayerState.Paused);
            onPlaybackPause();
        }
    }

    void pauseIfPlaying() {
        if (playbackState == PlayerState.Playing) {
            // byUser false marks this as a pause that playIfPaused may undo.
            pause(false);
        }
    }

    void playIfPaused(Intent intent) {
        if ((playbackState == PlayerState.Paused) && !pausedByUser) {
            play(intent);
        }
    }

    void stop() {
        // Repeated stops do nothing; the first releases the player, removes the foreground
        // notification and reports position 0.
        if (playbackState != PlayerState.Stopped) {
            releasePlayer();
            setPlaybackState(PlayerState.Stopped);
            stopForeground(true);
            onPlaybackStop();
        }
    }

    /**
     * Moves to the next item as the playlist's shuffle and repeat modes say, and plays it.
     */
    void skip() {
        advance(Playlist.AdvanceReason.MANUAL);
    }

    void previous() {
        // A null result, from the playlist or from its absence, leaves playback untouched.
        AudioItem item = (playlist != null) ? playlist.previous() : null;
        if (item != null) {
            playItem(item, getSourceType() == 2);
        }
    }

    /**
     * Back to the start of the item, where the player can seek.
     */
    void rewind() {
        // Skipped while Preparing, since MediaPlayer cannot seek before it is prepared, and for
        // live streams, whose AudioPlayer refuses SEEK_TO.
        if ((audioPlayer != null) && (playbackState != PlayerState.Preparing)
                && audioPlayer.supports(AudioPlayer.Operation.SEEK_TO)) {
            audioPlayer.seekTo(0);
            onPositionChanged(getTrackTitle(), 0);
        }
    }

    private void advance(Playlist.AdvanceReason reason) {
        // A null from next(reason) means the playlist's modes give no further item, and playback
        // stops.
        if ((playlist != null) && (playlist.size() > 0) && (playlist.next(reason) != null)) {
            playItem(playlist.getCurrentItem(), getSourceType() == 2);
        } else {
            stop();
        }
    }

    private void playItem(AudioItem item, boolean fromAssets) {
        if (item == null) {
            return;
        }
        // Releasing first keeps one player alive at a time and stops the old player's position
        // loop.
        releasePlayer();
        currentItem = item;
        // The track change is broadcast before preparing, so clients show the new title even if
        // preparing then fails.
        onTrackChanged(getTrackTitle());
        setPlaybackState(PlayerState.Preparing);
        // A live stream gets a player that refuses SEEK_TO, which makes rewind a no-op for it.
        audioPlayer = new AudioPlayer((item.type != null) && item.type.isLiveStream());
        // Set before setDataSource and prepareAsync, while the player is still idle.
        audioPlayer.setAudioStreamType(getStreamType());
        audioPlayer.setOnPreparedListener(this);
        audioPlayer.setOnCompletionListener(this);
        audioPlayer.setOnErrorListener(this);
        try {
            if (fromAssets) {
                String folder = (playlist != null) ? playlist.folder : null;
                // Folder "music" with uri "a.mp3" opens asset "music/a.mp3"; a null or empty
                // folder uses the uri itself as the asset path.
                String path = ((folder != null) && !"".equals(folder)) ? folder + "/" + item.uri : item.uri;
                AssetFileDescriptor afd = getAssets().openFd(path);
                audioPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // The player has what it needs once setDataSource returns, so the descriptor can
                // be closed here.
                afd.close();
                streaming = false;
            } else {
                // A new AudioCacheMap is used only for its path rule, a hash-prefixed file name
                // under the external cache folder; no saved cache items are consulted.
                String cachedPath = useCache ? new AudioCacheMap().createFilePath(item.uri) : null;
                // With useCache off, or no file at that path, the URI itself is streamed.
                streaming = (cachedPath == null) || !new File(cachedPath).exists();
                audioPlayer.setDataSource(streaming ? item.uri : cachedPath);
            }
            // Returns at once; onPrepared or onError follows later through the listeners set
            // above.
            audioPlayer.prepareAsync();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            fail();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Same steps as resume, now on the freshly prepared player.
        setPlaybackState(PlayerState.Playing);
        updateNotification(getTrackTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        startPlaying();
    }

    /**
     * The item has ended: the player stops, and the end-of-track hook decides what follows.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // stop runs first so the player is released and the state is Stopped before onPlaybackEnd
        // may start the next item.
        stop();
        onPlaybackEnd();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true marks the error handled, so MediaPlayer does not go on to call
        // onCompletion.
        return true;
    }

    private void fail() {
        String title = getTrackTitle();
        releasePlayer();
        setPlaybackState(PlayerState.Stopped);
        stopForeground(true);
        onPlaybackStop();
        Intent intent = new Intent(BROADCAST_BASE + "ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The message fills the unable_to_play format with the title of the item that failed.
        intent.putExtra(EXTRA_BASE + "ERROR_MESSAGE", getString(R.string.unable_to_play, title));
        sendBroadcast(intent);
    }

    final void startPlaying() {
        requestFocus();
        // Playback starts even when focus was refused; the request only updates focusState.
        audioPlayer.start();
        onPlaybackStart();
    }

    void requestFocus() {
        if (focusState != AudioFocusState.Focused) {
            if (focusHelper != null) {
                if (focusHelper.requestAudioFocus(getStreamType())) {
                    focusState = AudioFocusState.Focused;
                }
            }
        }
    }

    private void releasePlayer() {
        handler.removeCallbacks(positionUpdater);
        if (audioPlayer != null) {
            // Nulling the field makes pause, rewind and getPosition skip the released player.
            audioPlayer.release();
            audioPlayer = null;
        }
    }

    /**
     * Records the state on the service and its playlist and broadcasts it.
     */
    final void setPlaybackState(PlayerState state) {
        playbackState = state;
        if (playlist != null) {
            // The playlist holds its own copy of the state, so code that has only the playlist
            // sees it as well.
            playlist.playerState = state;
        }
        Intent intent = new Intent(BROADCAST_BASE + "STATE_CHANGED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_BASE + "STATE", state.name());
        intent.putExtra(EXTRA_BASE + "PLAYER_TYPE", playerType);
        // currentItem may be null before any item has been played; it travels as a Parcelable.
        intent.putExtra(EXTRA_BASE + "CURRENT_ITEM", currentItem);
        sendBroadcast(intent);
    }

    /**
     * Shows text in the service's ongoing notification, which keeps it in the foreground.
     */
    final void updateNotification(String text) {
        // Notification channels exist only from Android O; creating one with an existing id makes
        // no second channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL,
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }
        Notification notification = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL)
                .setSmallIcon(R.drawable.ic_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(text)
                .setOngoing(true)
                .build();
        // Calling startForeground again with the same id replaces the shown notification with the
        // new text.
        startForeground(NOTIFICATION_ID, notification);
    }

    /**
     * The radio's reactions to playback; a subclass may replace them.
     */
    protected void onTrackChanged(String currentTrack) {
        Intent intent = new Intent(BROADCAST_BASE + "TRACK_CHANGED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_BASE + "CURRENT_ITEM", currentItem);
        sendBroadcast(intent);
        intent = new Intent(BROADCAST_BASE + "NOW_PLAYING_TEXT_CHANGED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_BASE + "NOW_PLAYING_TEXT", currentTrack);
        sendBroadcast(intent);
    }

    protected void onPositionChanged(String currentTrack, long positionMs) {
        Intent intent = new Intent(BROADCAST_BASE + "POSITION_CHANGED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The value may be -1 when nothing is loaded, and stop sends 0.
        intent.putExtra(EXTRA_BASE + "SEEK_POSITION", (int) positionMs);
        sendBroadcast(intent);
    }

    protected void onPlaybackStart() {
        // Removing before posting keeps repeated starts from running two update loops at once.
        handler.removeCallbacks(positionUpdater);
        handler.post(positionUpdater);
    }

    protected void onPlaybackPause() {
        handler.removeCallbacks(positionUpdater);
        // One last position is sent so clients show where playback paused.
        onPositionChanged(getTrackTitle(), getPosition());
    }

    protected void onPlaybackStop() {
        onPositionChanged(getTrackTitle(), 0);
    }

    /**
     * At the end of a track the playlist's repeat mode picks what plays next.
     */
    protected void onPlaybackEnd() {
        advance(Playlist.AdvanceReason.END_OF_TRACK);
    }

    int getStreamType() {
        return AudioManager.STREAM_MUSIC;
    }

    /**
     * 2 opens items from the app's assets; anything else from their URIs.
     */
    int getSourceType() {
        return 1;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public boolean hasCurrentTrack() {
        return currentItem != null;
    }

    public String getTrackTitle() {
        // A missing item or a null title both give an empty string, which getNowPlayingText
        // replaces.
        return ((currentItem != null) && (currentItem.title != null)) ? currentItem.title : "";
    }

    /**
     * The current title, or the no_track text.
     */
    public String getNowPlayingText() {
        String title = getTrackTitle();
        return (title.length() > 0) ? title : getString(R.string.no_track);
    }

    /**
     * Milliseconds into the item, or -1 when nothing is loaded.
     */
    public int getPosition() {
        // Preparing is excluded because the player has no position before it is prepared.
        return ((audioPlayer != null) && (playbackState != PlayerState.Preparing))
                ? audioPlayer.getCurrentPosition() : -1;
    }

    public PlayerState getState() {
        return playbackState;
    }

    public boolean isPlaying() {
        return playbackState == PlayerState.Playing;
    }

    public boolean isPaused() {
        return playbackState == PlayerState.Paused;
    }

    public boolean isStopped() {
        return playbackState == PlayerState.Stopped;
    }

    /**
     * True while the item plays from the network rather than from assets or a downloaded copy.
     */
    public boolean isStreaming() {
        // The streaming flag outlives stop, so the state check keeps a stopped service from
        // reporting streaming.
        return streaming && (playbackState != PlayerState.Stopped);
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // SEQUENTIAL is the value reported when no playlist is set.
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            // Ignored when no playlist is set, so the mode is not kept for a later playlist.
            playlist.repeatMode = mode;
        }
    }

    /**
     * Whether a downloaded copy of an item may be played instead of its URI.
     */
    public void setUseCache(boolean useCache) {
        this.useCache = useCache;
    }
}
