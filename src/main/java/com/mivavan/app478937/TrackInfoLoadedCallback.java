/*
 * Fills the owner's track info fields from one audio item plus an optional TrackInfo, then
 * replaces dialog 3 with dialog 2.
 */
package com.mivavan.app478937;

/**
 * Receives track info for an audio item and shows it.
 */
final class TrackInfoLoadedCallback implements TrackInfoCallback {

    final Audio521345 owner;
    // set at initialization
    final AudioItem item;

    TrackInfoLoadedCallback(Audio521345 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onInfoLoaded(TrackInfo trackInfo) {
        owner.removeDialog(3);  // getting-track-info dialog
        owner.pendingTask = null;
        owner.trackInfoTitle = item.title;
        // A null TrackInfo blanks artist, album and year, so values from an earlier item are not
        // kept.
        if (null != trackInfo) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        // pendingItem is cleared only after every field is filled, just before the dialog shows.
        owner.pendingItem = null;
        owner.showDialog(2);  // track info dialog
    }

}
