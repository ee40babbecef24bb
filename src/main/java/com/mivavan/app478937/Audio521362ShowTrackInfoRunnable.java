package com.mivavan.app478937;

/**
 * Fallback that shows dialog 2 with only the item's title and description, clearing the track
 * fields.
 */
final class Audio521362ShowTrackInfoRunnable implements Runnable {
    final Audio521362                  _this;
    final AudioItem                    item;

    Audio521362ShowTrackInfoRunnable(final Audio521362 this$0, final AudioItem item) {
        this._this = this$0;
        this.item = item;
    }

    @Override
    public final void run() {
        this._this.removeDialog(3);
        Audio521362.access$5300(this._this);
        Audio521362.access$5500(this._this);
        this._this.infoItemTitle = this.item.title;
        this._this.infoArtist = "";
        this._this.infoSong = "";
        this._this.infoAlbum = "";
        this._this.infoComment = "";
        this._this.infoItemDescription = this.item.description;
        Audio521362.access$5100(this._this);
        this._this.infoDialogRequested = true;
        this._this.showDialog(2);
    }
}
