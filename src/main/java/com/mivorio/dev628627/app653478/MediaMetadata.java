package com.mivorio.dev628627.app653478;

import android.media.MediaMetadataRetriever;

/**
 * The tags of an audio file that the track info dialog shows. A tag the file lacks is null.
 */
final class MediaMetadata {
    final String artist;
    final String album;
    final String year;

    /** Reads the tags of the source the retriever was given. */
    MediaMetadata(MediaMetadataRetriever retriever) {
        artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
    }
}
