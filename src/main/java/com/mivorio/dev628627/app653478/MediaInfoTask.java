package com.mivorio.dev628627.app653478;

import android.media.MediaMetadataRetriever;

/**
 * Reads artist, album and year of an audio file off the main thread. The callback gets them on the
 * main thread; when the file can't be read, onError runs there instead.
 */
abstract class MediaInfoTask<Params> extends TrackInfoTask<Params, MediaMetadata> {
    private final MediaMetadataCallback callback;
    private final Runnable onError;

    MediaInfoTask(MediaMetadataCallback callback, Runnable onError) {
        this.callback = callback;
        this.onError = onError;
    }

    /** Hands the retriever the file to read. */
    abstract void setDataSource(MediaMetadataRetriever retriever, Params source);

    @Override
    protected MediaMetadata doInBackground(Params... sources) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            setDataSource(retriever, sources[0]);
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
