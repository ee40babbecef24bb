package com.mivavan.app478937;

// callback from the getting library item track info
final class Audio412078ShowTrackInfoRunnable implements Runnable {
    // so we can access the audio object from the callback
    final Audio412078 audio;
    final AudioItem item;

    Audio412078ShowTrackInfoRunnable(Audio412078 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        // Used when no track info can be fetched; it shows the same dialog with only the item's
        // own title and description.
        audio.removeDialog(3);
        audio.trackInfoTask = null;
        audio.pendingTrackItem = null;
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // The scroll offset starts at zero for each dialog.
        audio.trackInfoScrollY = 0;

        // Set before showDialog(2), so the flag is already true when the dialog is built.
        audio.showingTrackInfo = true;

        audio.showDialog(2);
    }
}
