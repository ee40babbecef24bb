package com.mivavan.app478937;

import android.content.res.AssetFileDescriptor;
import android.os.AsyncTask;

/** Reads the tags of an asset track and hands them to the callback. */
public class AssetInfoTask extends AsyncTask<AssetFileDescriptor, Void, TrackInfo> implements InfoLoadTask {
    private final TrackInfoCallback callback;

    public AssetInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... assets) {
        // Only the first descriptor passed to execute is read, so at least one must be given.
        return TrackInfo.read(assets[0]);
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        // Runs on the main thread with the result of doInBackground.
        callback.onInfoLoaded(trackInfo);
    }
}
