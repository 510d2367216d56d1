package com.mivorio.dev628627.app653478;

/**
 * Receives the tags that AssetInfoTask or RemoteInfoTask read, on the main thread.
 */
interface MediaMetadataCallback {
    void onMetadata(MediaMetadata metadata);
}
