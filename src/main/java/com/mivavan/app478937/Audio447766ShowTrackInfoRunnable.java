package com.mivavan.app478937;

//Callback for when we have no track info to display
final class Audio447766ShowTrackInfoRunnable implements Runnable {
    Audio447766ShowTrackInfoRunnable(Audio447766 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    final Audio447766 audio;
    final AudioItem item;

    @Override
    public final void run() {
        audio.removeDialog(3); // track info progress dialog
        // The finished lookup is cleared before the fields are set.
        audio.infoTask = null;
        // pendingItem is cleared along with infoTask, so neither refers to this item once the
        // dialog opens.
        audio.pendingItem = null;
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // The scroll offset starts at zero for each dialog.
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        // Opened only after showingTrackInfo is true and the scroll offset is reset.
        audio.showDialog(2); // track info dialog
    }
}
