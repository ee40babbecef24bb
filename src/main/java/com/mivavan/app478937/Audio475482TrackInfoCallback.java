/*
 * Copies a finished track info lookup for one item into Audio475482's track info fields, clears
 * infoLoader, and opens dialog 2 after closing dialog 3.
 */
package com.mivavan.app478937;

final class Audio475482TrackInfoCallback implements TrackInfoCallback {
    final Audio475482 activity;
    final AudioItem item;

    Audio475482TrackInfoCallback(Audio475482 audio475482, AudioItem audioitem) {
        activity = audio475482;
        item = audioitem;
    }

    @Override
    public final void onInfoLoaded(TrackInfo trackinfo) {
        activity.removeDialog(3);
        activity.infoLoader = null;
        activity.trackInfoTitle = item.title;
        // A null trackinfo blanks artist, album and year; title and description still come from
        // the item in both cases.
        if (trackinfo != null) {
            activity.trackInfoArtist = trackinfo.artist;
            activity.trackInfoAlbum = trackinfo.album;
            activity.trackInfoYear = trackinfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.pendingItem = null;
        activity.showDialog(2);
    }
}
