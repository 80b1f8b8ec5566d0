package com.MiveNix.myapp;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given paths in the background and hands the result to the callback on the main
 * thread: true only if every file was deleted.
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
        for (String path : paths)
            deleted &= new File(path).delete();

        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean deleted)
    {
        if (this.callback != null)
            this.callback.onResult(deleted);
    }
}
