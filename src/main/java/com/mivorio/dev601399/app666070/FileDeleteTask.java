package com.mivorio.dev601399.app666070;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and reports back on it.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    /**
     * Called on the main thread with true when every file was deleted.
     */
    public interface DeleteCallback {
        void onComplete(boolean result);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean deleted = true;
        for (String path : paths) {
            deleted &= new File(path).delete();
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if (this.callback != null) {
            this.callback.onComplete(result);
        }
    }
}
