package com.mivorio.dev628627.app653478;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads artist, album and year of an audio file at a URL off the main thread. The callback gets
 * them on the main thread; when the file can't be read, onError runs there instead.
 */
final class RemoteInfoTask extends TrackInfoTask<String, MediaMetadata> {
    private final MediaMetadataCallback callback;
    private final Runnable onError;

    RemoteInfoTask(MediaMetadataCallback callback, Runnable onError) {
        this.callback = callback;
        this.onError = onError;
    }

    @Override
    protected MediaMetadata doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The form with headers is the one that opens a network URL rather than a file path.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return new MediaMetadata(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(MediaMetadata metadata) {
        if (metadata != null) {
            callback.onMetadata(metadata);
        } else {
            onError.run();
        }
    }
}
