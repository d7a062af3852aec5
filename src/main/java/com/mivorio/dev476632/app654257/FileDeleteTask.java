/*
 * Runs the delete on a background thread and hands the result to the listener.
 */
package com.mivorio.dev476632.app654257;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the given path off the main thread and reports whether it is gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
    public interface DeleteResultListener
    {
        void onDeleteFinished(boolean success);
    }

    private final DeleteResultListener listener;

    public FileDeleteTask(DeleteResultListener listener)
    {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths)
    {
        // Only the first path is used.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean success)
    {
        // Runs on the main thread, so the listener is called there.
        listener.onDeleteFinished(success);
    }
}
