/*
 * Closes dialog 3 on Audio521333, calls access$5300 and access$5500, fills the info fields with
 * the item's title and url, blanks artist, title, album and comment, then calls access$5100 and
 * opens dialog 2.
 */
package com.mivavan.app478937;

/**
 * Shows the info dialog without track details.
 */
final class Audio521333ShowTrackInfoRunnable implements Runnable {
    final Audio521333 audio;
    final AudioItem item;

    Audio521333ShowTrackInfoRunnable(Audio521333 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
    	audio.removeDialog(3);
    	Audio521333.access$5300(audio);
    	Audio521333.access$5500(audio);
    	
    	audio.infoItemTitle = item.title;
    	audio.infoArtist = "";
    	audio.infoTitle = "";
    	audio.infoAlbum = "";
    	audio.infoComment = "";
    	audio.infoUrl = item.url;
    	Audio521333.access$5100(audio);
    	audio.infoDialogRequested = true;
        audio.showDialog(2);
    }
}
