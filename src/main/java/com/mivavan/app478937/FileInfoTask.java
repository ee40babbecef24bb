package com.mivavan.app478937;

import android.os.AsyncTask;

/** Reads the tags of a file track (a path or a remote url) and hands them to the callback. */
public class FileInfoTask extends AsyncTask<String, Void, TrackInfo> implements InfoLoadTask {
    private final TrackInfoCallback callback;

    public FileInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        // Runs on the worker thread and reads only the first argument.
        return TrackInfo.read(urls[0]);
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        // Runs on the main thread; AsyncTask skips it when the task was cancelled.
        callback.onInfoLoaded(trackInfo);
    }
}
