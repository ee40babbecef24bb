package com.mivavan.app478937;

/**
 * Shows the track info available from the audio item alone.
 */
final class ShowTrackInfoTask implements Runnable {

    final Audio521345 owner;
    // set at initialization
    final AudioItem item;

    ShowTrackInfoTask(Audio521345 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);  // getting-track-info dialog
        owner.pendingTask = null;
        // Unlike TrackInfoLoadedCallback, this clears the pending item before the fields are filled.
        owner.pendingItem = null;
        owner.trackInfoTitle = item.title;
        // Only the item's own title and description are known here; the other fields are cleared.
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);  // track info dialog
    }
}
