/*
 * Shows dialog 2 for an AudioItem without fetched tags. It removes dialog 3 and calls access$5300
 * and access$5500 on the activity. It then copies title and url from the item, blanks artist,
 * album, genre and comment, calls access$5100 and sets infoDialogPending.
 */
package com.mivavan.app478937;

final class Audio521374ShowTrackInfoRunnable
        implements Runnable {
    final Audio521374 outer;
    final AudioItem item;

    Audio521374ShowTrackInfoRunnable(Audio521374 audio, AudioItem audioitem) {
        outer = audio;
        item = audioitem;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Audio521374.access$5300(outer);
        Audio521374.access$5500(outer);
        outer.infoTitle = item.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoGenre = "";
        outer.infoComment = "";
        outer.infoUrl = item.url;
        Audio521374.access$5100(outer);
        outer.infoDialogPending = true;
        outer.showDialog(2);
    }
}
