package com.mivorio.dev628627.app653478;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads artist, album and year of an audio file in the app's assets off the main thread. The
 * callback gets them on the main thread; when the file can't be read, onError runs there instead.
 * The descriptor is closed when done.
 */
final class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, MediaMetadata> {
    private final MediaMetadataCallback callback;
    private final Runnable onError;

    AssetInfoTask(MediaMetadataCallback callback, Runnable onError) {
        this.callback = callback;
        this.onError = onError;
    }

    @Override
    protected MediaMetadata doInBackground(AssetFileDescriptor... files) {
        AssetFileDescriptor file = files[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            return new MediaMetadata(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                retriever.release();
                file.close();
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
