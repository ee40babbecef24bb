/*
 * Shows dialog 2 on Audio601024 for an AudioItem without fetched tags. Dialog 3 is removed, and
 * infoTask and pendingInfoItem are cleared first. The title and description come from the item,
 * the other text fields are blanked and the scroll offset is reset to 0.
 */
package com.mivavan.app478937;

final class Audio601024ShowTrackInfoRunnable
    implements Runnable
{

    Audio601024ShowTrackInfoRunnable(Audio601024 paramAudio601024, AudioItem paramAudioItem)
    {
        owner = paramAudio601024;
        item = paramAudioItem;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.infoTask = null;
        owner.pendingInfoItem = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    private final Audio601024 owner;
    private final AudioItem item;
}
