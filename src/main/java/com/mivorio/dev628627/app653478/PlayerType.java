package com.mivorio.dev628627.app653478;

/**
 * How a podcast item is played by default; the names are the values of podcast_prefs.
 */
public enum PlayerType {
    STREAM,
    DOWNLOAD
}
