package org.velreria.app08;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Reads the tags of an asset, given as an AssetFileDescriptor, in the background and closes the
 * descriptor. The listener gets the result on the main thread; MediaMetadata.emptyItem() if
 * nothing was read.
 */
public class AssetMediaMetadataTask extends AsyncTask<AssetFileDescriptor, Void, MediaMetadata> implements CancellableTask {

    private final MediaMetadataTaskCompletedListener mListener;

    public AssetMediaMetadataTask(MediaMetadataTaskCompletedListener listener) {
        mListener = listener;
    }

    @Override
    protected MediaMetadata doInBackground(AssetFileDescriptor... descriptors) {
        AssetFileDescriptor descriptor = descriptors[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();

        try {
            retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());

            return MediaMetadataTask.read(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return MediaMetadata.emptyItem();
        } finally {
            MediaMetadataTask.release(retriever);

            try {
                descriptor.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(MediaMetadata mediaMetadata) {
        mListener.onCompleted(mediaMetadata);
    }
}
