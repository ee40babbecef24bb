/*
 * Fills Audio447766's track info fields from a finished lookup for one item, clears infoTask and
 * pendingItem, and opens dialog 2 with the scroll offset back at 0.
 */
package com.mivavan.app478937;

//Callback for track info; if null, the info fields are left empty.
final class Audio447766TrackInfoCallback implements TrackInfoCallback {
    Audio447766TrackInfoCallback(Audio447766 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    final Audio447766 audio;
    final AudioItem item;

    @Override
    public final void onInfoLoaded(TrackInfo info) {
        audio.removeDialog(3); // track info progress dialog
        audio.infoTask = null;
        // The title and description come from the item, not from the tags, so they are set even
        // when info is null.
        audio.trackInfoTitle = item.title;
        if (info != null) {
            audio.trackInfoArtist = info.artist;
            audio.trackInfoAlbum = info.album;
            audio.trackInfoYear = info.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.pendingItem = null;
        audio.showDialog(2); // track info dialog
    }
}
