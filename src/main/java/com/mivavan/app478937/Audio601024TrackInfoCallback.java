/*
 * Completes a track-info lookup on Audio601024. It removes dialog 3, clears infoTask, copies title
 * and description from the item and takes the tags from the TrackInfo. It then resets scrolling to
 * 0 and marks showingTrackInfo before showing dialog 2.
 */
package com.mivavan.app478937;

final class Audio601024TrackInfoCallback
    implements TrackInfoCallback
{

    Audio601024TrackInfoCallback(Audio601024 paramAudio601024, AudioItem paramAudioItem)
    {
        owner = paramAudio601024;
        item = paramAudioItem;
    }

    @Override
    public final void onInfoLoaded(TrackInfo paramTrackInfo)
    {
        owner.removeDialog(3);
        owner.infoTask = null;
        owner.trackInfoTitle = item.title;
        // When the TrackInfo is null, artist, album and year become empty strings, so a failed
        // lookup still opens the dialog.
        if (paramTrackInfo != null)
        {
            owner.trackInfoArtist = paramTrackInfo.artist;
            owner.trackInfoAlbum = paramTrackInfo.album;
            owner.trackInfoYear = paramTrackInfo.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        // pendingInfoItem is cleared only once every field is set, whereas
        // Audio601024ShowTrackInfoRunnable clears it before them.
        owner.pendingInfoItem = null;
        owner.showDialog(2);
    }

    private final Audio601024 owner;
    private final AudioItem item;
}
