package com.mivavan.app478937;

/**
 * Fills the info fields from the track info and shows dialog 2 after dialog 3 is removed.
 */
final class Audio521362TrackInfoCallback implements TrackInfoCallback {
    final Audio521362                  _this;
    final AudioItem                    item;

    Audio521362TrackInfoCallback(final Audio521362 this$0, final AudioItem item) {
        this._this = this$0;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this._this.removeDialog(3);
        Audio521362.access$5300(this._this);
        this._this.infoItemTitle = this.item.title;
        if (trackInfo != null) {
            this._this.infoArtist = trackInfo.artist;
            this._this.infoSong = trackInfo.song;
            this._this.infoAlbum = trackInfo.album;
        }
        else {
            // With no track info the fields become empty strings rather than null, so the dialog
            // still has values to show.
            this._this.infoArtist = "";
            this._this.infoSong = "";
            this._this.infoAlbum = "";
        }
        this._this.infoComment = "";
        this._this.infoItemDescription = this.item.description;
        Audio521362.access$5100(this._this);
        // Set before showDialog so the flag is already true while dialog 2 is created.
        this._this.infoDialogRequested = true;
        Audio521362.access$5500(this._this);
        this._this.showDialog(2);
    }
}
