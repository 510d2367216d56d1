package com.mivorio.dev628627.app653478;

import android.content.Context;
import android.media.AudioManager;

/**
 * Asks the AudioManager for audio focus on behalf of the player.
 */
class AudioFocusHelper {
    private final AudioManager audioManager;

    AudioFocusHelper(Context context) {
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * True when focus for streamType was granted.
     */
    @SuppressWarnings("deprecation")
    boolean requestAudioFocus(int streamType) {
        return (audioManager != null) && (audioManager.requestAudioFocus(null, streamType,
                AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
    }
}
