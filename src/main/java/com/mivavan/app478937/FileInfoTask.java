package com.mivavan.app478937;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.util.HashMap;

/** Reads the tags of a file track (a path or a remote url) and hands them to the callback. */
public class FileInfoTask extends AsyncTask<String, Void, TrackInfo> implements InfoLoadTask {
    private final TrackInfoCallback callback;

    public FileInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (urls[0].contains("://"))
                retriever.setDataSource(urls[0], new HashMap<String, String>());
            else
                retriever.setDataSource(urls[0]);
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            // an unreadable file has no tags: the callback shows the item's own text
            return null;
        } finally {
            TrackInfo.release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        callback.onInfoLoaded(trackInfo);
    }
}
