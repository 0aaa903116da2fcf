/*
 * An AsyncTask whose doInBackground deletes the first given path on a worker thread, and whose
 * onPostExecute passes the outcome to the callback on the main thread.
 */
package com.zenreVex.persibantheme;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread and reports on the main thread whether it was deleted.
 */
public class FileCheckTask extends AsyncTask<String, Void, Boolean> {

    public interface FileCheckCallback {
        void onResult(boolean result);
    }

    private final FileCheckCallback callback;

    public FileCheckTask(FileCheckCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // False when the file is missing or cannot be removed; any paths after the first are
        // ignored.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean result) {
        callback.onResult(result);
    }
}
