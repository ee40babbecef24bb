/*
 * Fills Audio521374's info fields from a TrackInfo for one AudioItem and opens dialog 2. Unlike
 * Audio521374ShowTrackInfoRunnable, access$5500 runs only after the fields are set and
 * infoDialogPending is true, just before showDialog.
 */
package com.mivavan.app478937;

final class Audio521374TrackInfoCallback
        implements TrackInfoCallback {
    final Audio521374 outer;
    final AudioItem item;

    Audio521374TrackInfoCallback(Audio521374 audio, AudioItem audioitem) {
        outer = audio;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        outer.removeDialog(3);
        Audio521374.access$5300(outer);
        outer.infoTitle = item.title;
        // A null TrackInfo blanks artist, album and genre, so the dialog still opens with the
        // item's title and url.
        if (trackinfo != null) {
            outer.infoArtist = trackinfo.artist;
            outer.infoAlbum = trackinfo.album;
            outer.infoGenre = trackinfo.genre;
        } else {
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoGenre = "";
        }
        outer.infoComment = "";
        outer.infoUrl = item.url;
        Audio521374.access$5100(outer);
        outer.infoDialogPending = true;
        Audio521374.access$5500(outer);
        outer.showDialog(2);
    }
}
