package org.velreria.app08;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files in the background and tells the listener, on the main thread, whether every one
 * of them was deleted.
 */
public class DeleteFileTask extends AsyncTask<String, Void, Boolean> {

    public interface OnCompletedListener {
        void onCompleted(boolean wasDeleted);
    }

    private final OnCompletedListener mListener;

    public DeleteFileTask(OnCompletedListener listener) {
        mListener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean allDeleted = true;
        for (String path : paths) {
            allDeleted &= new File(path).delete();
        }
        return allDeleted;
    }

    @Override
    protected void onPostExecute(Boolean wasDeleted) {
        mListener.onCompleted(wasDeleted);
    }
}
