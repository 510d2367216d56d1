package com.mivorio.dev628627.app653478;

import android.media.MediaPlayer;

/**
 * MediaPlayer that also tells which operations make sense for what it plays: a live stream cannot
 * seek.
 */
class AudioPlayer extends MediaPlayer {
    enum Operation {
        SEEK_TO
    }

    private final boolean liveStream;

    AudioPlayer(boolean liveStream) {
        this.liveStream = liveStream;
    }

    final boolean supports(Operation operation) {
        return (operation == Operation.SEEK_TO) && !liveStream;
    }
}
