/*
 * Opens dialog 2 on Audio521362 for an item without tag data: closes dialog 3, calls access$5300
 * and access$5500, then sets infoItemTitle and infoItemDescription from the item and blanks
 * artist, song, album and comment.
 */
package com.mivavan.app478937;

final class Audio521362ShowTrackInfoRunnable implements Runnable {
    final Audio521362                  audio;
    final AudioItem                    item;

    Audio521362ShowTrackInfoRunnable(final Audio521362 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Audio521362.access$5300(this.audio);
        Audio521362.access$5500(this.audio);
        this.audio.infoItemTitle = this.item.title;
        this.audio.infoArtist = "";
        this.audio.infoSong = "";
        this.audio.infoAlbum = "";
        this.audio.infoComment = "";
        this.audio.infoItemDescription = this.item.description;
        // access$5100 runs once every info field for this item is assigned.
        Audio521362.access$5100(this.audio);
        this.audio.infoDialogRequested = true;
        this.audio.showDialog(2);
    }
}
