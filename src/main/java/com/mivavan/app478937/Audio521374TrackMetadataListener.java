/*
 * InfoLoader.PlaylistListener for one Audio521374 and one AudioItem. onMetadata passes both, with
 * the metadata, to Audio521374.access$3300. onStatus stores the message in lastError only for
 * statuses -3 and -1 and ignores all others.
 */
package com.mivavan.app478937;

final class Audio521374TrackMetadataListener implements InfoLoader.PlaylistListener {
    final Audio521374 outer;
    final AudioItem item;

    Audio521374TrackMetadataListener(Audio521374 audio, AudioItem audioitem) {
        outer = audio;
        item = audioitem;
    }

    @Override
    public final void onMetadata(TrackMetadata trackmetadata) {
        Audio521374.access$3300(outer, item, trackmetadata);
    }

    @Override
    public final void onStatus(String s, int i) {
        if (i == -3 || i == -1) {
            outer.lastError = s;
        }
    }
}
