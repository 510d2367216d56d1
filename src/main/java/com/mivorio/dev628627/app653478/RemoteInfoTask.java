package com.mivorio.dev628627.app653478;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of an audio file at a URL.
 */
final class RemoteInfoTask extends MediaInfoTask<String> {
    RemoteInfoTask(MediaMetadataCallback callback, Runnable onError) {
        super(callback, onError);
    }

    @Override
    void setDataSource(MediaMetadataRetriever retriever, String url) {
        // The form with headers is the one that opens a network URL rather than a file path.
        retriever.setDataSource(url, new HashMap<String, String>());
    }
}
