package com.mivavan.app478937;

//Callback for when we have no track info to display
final class Audio447766$18 implements Runnable {
    Audio447766$18(Audio447766 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    final Audio447766 audio;
    final AudioItem item;

    @Override
    public final void run() {
        audio.removeDialog(3); // track info progress dialog
        // Fields are reset before they are set so nothing from a previous track remains.
        audio.clearTrackInfo();
        audio.clearImageSearchGallery();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.prepareTrackInfoImages();
        audio.showingTrackInfo = true;
        // Opened only after showingTrackInfo is true and the images are prepared.
        audio.showDialog(2); // track info dialog
    }
}
