/*
 * Opens dialog 2 on Audio475482 for an item with no tag data: closes dialog 3, clears infoLoader
 * and pendingItem, and takes title and description from the item with the other fields empty.
 */
package com.mivavan.app478937;

final class Audio475482ShowTrackInfoRunnable implements Runnable {
    final Audio475482 activity;
    final AudioItem item;

    Audio475482ShowTrackInfoRunnable(Audio475482 audio475482, AudioItem audioitem) {
        activity = audio475482;
        item = audioitem;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.infoLoader = null;
        activity.pendingItem = null;
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // The scroll position restarts at 0 for each item shown.
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
