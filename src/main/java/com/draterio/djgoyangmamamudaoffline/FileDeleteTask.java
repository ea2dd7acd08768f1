/*
 * Constructed with a callback and run with execute(paths); doInBackground deletes and
 * onPostExecute delivers the combined result.
 */
package com.draterio.djgoyangmamamudaoffline;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and calls back on it with true when every file was deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
    public interface FileDeleteCallback
    {
        void onResult(boolean deleted);
    }

    private final FileDeleteCallback callback;

    public FileDeleteTask(FileDeleteCallback callback)
    {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths)
    {
        boolean deleted = true;
        for (String path : paths) {
            // &= does not short-circuit, so every path is still tried after a failure; no paths
            // gives true.
            deleted &= new File(path).delete();
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean deleted)
    {
        // The callback must not be null; it is called unconditionally.
        this.callback.onResult(deleted);
    }
}
