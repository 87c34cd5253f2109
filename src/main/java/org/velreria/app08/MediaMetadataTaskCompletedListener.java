package org.velreria.app08;

/**
 * Receives, on the main thread, the result of a MediaMetadataTask or AssetMediaMetadataTask:
 * MediaMetadata.emptyItem() when nothing could be read.
 */
public interface MediaMetadataTaskCompletedListener {

    void onCompleted(MediaMetadata mediaMetadata);
}
