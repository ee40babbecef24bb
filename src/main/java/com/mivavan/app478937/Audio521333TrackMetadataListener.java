package com.mivavan.app478937;

/**
 * This class is used for the stream info task
 * in helping to determine the stream metadata
 */
final class Audio521333TrackMetadataListener implements StreamInfoTask.Callback {
    final Audio521333 audio;
    final AudioItem item;

    Audio521333TrackMetadataListener(Audio521333 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadata(StreamMetadata metadata) {
        // Passes the item fixed at construction and the loaded metadata to the activity.
        Audio521333.access$3300(audio, item, metadata);
    }

    @Override
    public final void onError(String error, int key) {
        // Only error keys -3 and -1 are recorded; other errors are ignored.
        if (key == -3 || key == -1) {
        	// A later error with one of these keys replaces the stored message.
        	audio.streamErrorMessage = error;
        }
    }
}
