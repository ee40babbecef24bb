/*
 * Copies a finished track info lookup for one item into Audio521362's info fields, sets
 * infoDialogRequested and opens dialog 2 after closing dialog 3.
 */
package com.mivavan.app478937;

final class Audio521362TrackInfoCallback implements TrackInfoCallback {
    final Audio521362                  audio;
    final AudioItem                    item;

    Audio521362TrackInfoCallback(final Audio521362 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.audio.removeDialog(3);
        Audio521362.access$5300(this.audio);
        this.audio.infoItemTitle = this.item.title;
        // A null trackInfo blanks artist, song and album; infoItemTitle and infoItemDescription
        // still come from the item.
        if (trackInfo != null) {
            this.audio.infoArtist = trackInfo.artist;
            this.audio.infoSong = trackInfo.song;
            this.audio.infoAlbum = trackInfo.album;
        }
        else {
            this.audio.infoArtist = "";
            this.audio.infoSong = "";
            this.audio.infoAlbum = "";
        }
        this.audio.infoComment = "";
        this.audio.infoItemDescription = this.item.description;
        Audio521362.access$5100(this.audio);
        this.audio.infoDialogRequested = true;
        // Here access$5500 follows infoDialogRequested, whereas Audio521362ShowTrackInfoRunnable
        // calls it before any field is set.
        Audio521362.access$5500(this.audio);
        this.audio.showDialog(2);
    }
}
