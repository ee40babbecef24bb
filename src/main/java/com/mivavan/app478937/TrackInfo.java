package com.mivavan.app478937;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/** The tags of a file or asset track, as FileInfoTask and AssetInfoTask read them. */
public class TrackInfo {
    public final String title;
    public final String artist;
    public final String album;
    public final String year;

    /** Reads the tags of the retriever's data source. */
    private TrackInfo(MediaMetadataRetriever retriever) {
        // extractMetadata returns null for a missing tag, so any field may be null.
        title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
    }

    /** Reads the tags of an asset (its AssetFileDescriptor), a file path or a remote url; null when unreadable. */
    static TrackInfo read(Object track) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (track instanceof AssetFileDescriptor) {
                AssetFileDescriptor asset = (AssetFileDescriptor) track;
                // The descriptor can cover more than the asset, so its offset and length bound
                // what is read.
                retriever.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
            } else if (((String) track).contains("://")) {
                // Remote urls go through the overload that takes request headers; none are added.
                retriever.setDataSource((String) track, new HashMap<String, String>());
            } else {
                retriever.setDataSource((String) track);
            }
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            // an unreadable track has no tags: the callback shows the item's own text
            return null;
        } finally {
            try {
                // release() is declared to throw IOException; the tags are already read by now, so
                // the error is ignored.
                retriever.release();
            } catch (IOException ignored) {
            }
        }
    }
}
