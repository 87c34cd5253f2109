package org.velreria.app08;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a media file, given as a file path or a URL, in the background. The
 * listener gets the result on the main thread; MediaMetadata.emptyItem() if nothing was read.
 */
public class MediaMetadataTask extends AsyncTask<String, Void, MediaMetadata> implements CancellableTask {

    private final MediaMetadataTaskCompletedListener mListener;

    public MediaMetadataTask(MediaMetadataTaskCompletedListener listener) {
        mListener = listener;
    }

    @Override
    protected MediaMetadata doInBackground(String... specs) {
        String spec = specs[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();

        try {
            if (spec.startsWith("http://") || spec.startsWith("https://")) {
                retriever.setDataSource(spec, new HashMap<String, String>());
            } else {
                retriever.setDataSource(spec);
            }

            return read(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return MediaMetadata.emptyItem();
        } finally {
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(MediaMetadata mediaMetadata) {
        mListener.onCompleted(mediaMetadata);
    }

    /**
     * Reads title, artist, album and year from a retriever whose data source is set;
     * MediaMetadata.emptyItem() if it has none of them.
     */
    static MediaMetadata read(MediaMetadataRetriever retriever) {
        String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);

        if ((null == title) && (null == artist) && (null == album) && (null == year)) {
            return MediaMetadata.emptyItem();
        }

        return new MediaMetadata(title, artist, album, year);
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
    }
}
