/*
 * Deletes the given paths on an AsyncTask worker thread and hands one combined result to a
 * callback on the main thread.
 */
package com.evretec.text.message.sounds;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and reports on it whether all were deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface FileDeleteCallback {
        void onDeleteResult(boolean success);
    }

    private final FileDeleteCallback callback;

    public FileDeleteTask(FileDeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths) {
            // The &= operator does not short-circuit, so every path is tried even after one fails;
            // with no paths the result stays true.
            success &= new File(path).delete();
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // AsyncTask skips this step for a cancelled task, so the callback then never fires.
        callback.onDeleteResult(success);
    }
}
