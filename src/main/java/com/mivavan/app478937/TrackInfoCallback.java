package com.mivavan.app478937;

/** Receives the tags read by FileInfoTask or AssetInfoTask on the main thread; null when unreadable. */
public interface TrackInfoCallback {
    /**
     * Handlers must accept null, which TrackInfo.read returns for any failure.
     */
    void onInfoLoaded(TrackInfo trackInfo);
}
