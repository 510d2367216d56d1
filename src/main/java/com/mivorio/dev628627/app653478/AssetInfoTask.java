/*
 * Reads an asset's tags by handing its descriptor region to a MediaMetadataRetriever through the
 * base task's background read, then closes the descriptor.
 */
package com.mivorio.dev628627.app653478;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an audio file in the app's assets; the descriptor is closed when done.
 */
final class AssetInfoTask extends MediaInfoTask<AssetFileDescriptor> {
    AssetInfoTask(MediaMetadataCallback callback, Runnable onError) {
        super(callback, onError);
    }

    @Override
    void setDataSource(MediaMetadataRetriever retriever, AssetFileDescriptor file) {
        // Offset and length are passed because an asset descriptor can point to a region inside
        // the APK file rather than to a whole file.
        retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
    }

    @Override
    protected MediaMetadata doInBackground(AssetFileDescriptor... files) {
        try {
            return super.doInBackground(files);
        } finally {
            // The close runs whether the read returned or threw, and a failed close is only
            // logged, so it never replaces the result.
            try {
                files[0].close();
            } catch (IOException | RuntimeException e) {
                e.printStackTrace();
            }
        }
    }
}
