/*
 * Copies a finished track info lookup for one library item into Audio412078's track info fields
 * and opens dialog 2. Title and description always come from the item, and the scroll offset is
 * reset to 0.
 */
package com.mivavan.app478937;

// callback from the getting library item track info
final class Audio412078TrackInfoCallback implements TrackInfoCallback {
    // so we can access the audio object from the callback
    final Audio412078 audio;
    final AudioItem item;

    Audio412078TrackInfoCallback(Audio412078 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onInfoLoaded(TrackInfo trackInfo) {
        audio.removeDialog(3);
        audio.trackInfoTask = null;

        audio.trackInfoTitle = item.title;
        // On a null trackInfo the three tag fields are set to empty strings, so values from a
        // track shown earlier do not carry over.
        if (trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;

        audio.showingTrackInfo = true;

        audio.pendingTrackItem = null;
        audio.showDialog(2);
    }
}
