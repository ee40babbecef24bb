package com.mivavan.app478937;

import com.mivavan.app478937.StreamInfoTask.Callback;

// callback when loading the metadata of a stream track
final class Audio412078TrackMetadataListener implements Callback {
    // so we can access the audio object from the callback
    final Audio412078 audio;
    final AudioItem item;

    Audio412078TrackMetadataListener(Audio412078 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    /**
     * The item is fixed when the listener is made, so each result goes out with the item this
     * listener was created for.
     */
    @Override
    public final void onTrackLoaded(StreamMetadata metaData) {
        // Hands the loaded metadata and the item it was requested for back to the activity.
        audio.showTrackInfo(item, metaData);
    }

    @Override
    public final void onTrackError(String msg, int provider) {
        // Only providers -3 and -1 store their message; other errors are dropped without effect.
        if ((provider == -3) || (provider == -1)) {
            // remember the message for these error codes
            audio.lastBadHtml = msg;
        }
    }

}
