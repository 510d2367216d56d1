/*
 * Audio service for short soundboard clips, built on AudioService. Intents whose action strings
 * share one prefix drive play, pause, skip, stop and rewind, plus URL playback and conditional
 * play/pause, through onStartCommand. The overridden getters report the five main actions. Clips
 * play on the system stream, and replaying a clip that is already playing restarts it from the
 * beginning.
 */
package com.mivorio.dev628627.app653478;

import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

public class SoundboardService extends AudioService {
  private static final String ACTION_BASE = "com.mivorio.dev628627.app653478.soundboard.action.";

  public static final String ACTION_PLAY = ACTION_BASE + "PLAY";
  public static final String ACTION_PAUSE = ACTION_BASE + "PAUSE";
  public static final String ACTION_STOP = ACTION_BASE + "STOP";
  public static final String ACTION_SKIP = ACTION_BASE + "SKIP";
  public static final String ACTION_REWIND = ACTION_BASE + "REWIND";

  @Override
  public final String getPlayAction() {
    return ACTION_PLAY;
  }

  @Override
  public final String getPauseAction() {
    return ACTION_PAUSE;
  }

  @Override
  public final String getSkipAction() {
    return ACTION_SKIP;
  }

  @Override
  public final String getStopAction() {
    return ACTION_STOP;
  }

  @Override
  public final String getRewindAction() {
    return ACTION_REWIND;
  }

  /**
   * The seek happens only when the player reports SEEK_TO support; otherwise the base play runs
   * without restarting the clip.
   */
  @Override
  final void play(Intent intent) {
    // Restart the sound from the beginning if it is already playing
    if (playbackState == AudioService.PlayerState.Playing && audioPlayer != null
        && audioPlayer.supports(AudioPlayer.Operation.SEEK_TO)) {
      audioPlayer.seekTo(0);
    }
    super.play(intent);
  }

  @Override
  public void onPrepared(MediaPlayer mp) {
    setPlaybackState(AudioService.PlayerState.Playing);
    updateNotification(getTrackTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
    startPlaying();
  }

  @Override
  protected final void onTrackChanged(String currentTrack) {

  }

  @Override
  protected final void onPositionChanged(String currentTrack, long positionMs) {

  }

  @Override
  final int getStreamType() {
    return AudioManager.STREAM_SYSTEM;
  }

  @Override
  final int getSourceType() {
    return 2;
  }

  @Override
  protected final void onPlaybackStart() {

  }

  @Override
  protected final void onPlaybackPause() {

  }

  @Override
  protected final void onPlaybackStop() {

  }

  @Override
  protected final void onPlaybackEnd() {

  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      String action = intent.getAction();
      if (ACTION_PLAY.equals(action)) {
        play(intent);
      } else if (ACTION_PAUSE.equals(action)) {
        pause(true);
      } else if (ACTION_SKIP.equals(action)) {
        skip();
      } else if (ACTION_STOP.equals(action)) {
        stop();
      } else if (ACTION_REWIND.equals(action)) {
        rewind();
      } else if ("com.mivorio.dev628627.app653478.soundboard.action.URL".equals(action)) {
        playUrl(intent);
      } else if ("com.mivorio.dev628627.app653478.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
        pauseIfPlaying();
      } else if ("com.mivorio.dev628627.app653478.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
        playIfPaused(intent);
      }
    }
    return START_NOT_STICKY;
  }

  @Override
  public IBinder onBind(Intent intent) {
    return new ServiceBinder<>(this);
  }

  @Override
  final void requestFocus() {
    if (focusState != AudioService.AudioFocusState.Focused) {
      if (focusHelper != null) {
        if (focusHelper.requestAudioFocus(AudioManager.STREAM_MUSIC)) {
          focusState = AudioService.AudioFocusState.Focused;
        }
      }
    }
  }

}
