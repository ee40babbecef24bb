/*
 * Closes dialog 3 on Audio521333, copies the lookup result into its info fields, sets
 * infoDialogRequested and opens dialog 2.
 */
package com.mivavan.app478937;

/**
 * Receives the track info and shows it in the info dialog.
 */
final class Audio521333TrackInfoCallback implements TrackInfoCallback {
    final Audio521333 audio;
    final AudioItem item;

    Audio521333TrackInfoCallback(Audio521333 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
    	audio.removeDialog(3);
    	Audio521333.access$5300(audio);
    	
    	audio.infoItemTitle = item.title;
        // A null info blanks artist, title and album; infoItemTitle and infoUrl come from the item
        // either way.
        if (info != null) {
        	audio.infoArtist = info.artist;
        	audio.infoTitle = info.title;
        	audio.infoAlbum = info.album;
        } else {
        	audio.infoArtist = "";
        	audio.infoTitle = "";
        	audio.infoAlbum = "";
        }
        audio.infoComment = "";
        audio.infoUrl = item.url;
        Audio521333.access$5100(audio);
        audio.infoDialogRequested = true;
        // access$5500 runs after infoDialogRequested is set, while
        // Audio521333ShowTrackInfoRunnable calls it before any field is filled.
        Audio521333.access$5500(audio);
        audio.showDialog(2);
    }
}
