/*
 * Callback tied to one Audio521362 activity and one AudioItem. Metadata results are handed to
 * Audio521362.access$3300 together with that item, and error messages are stored on the activity
 * only for some error types.
 */
package com.mivavan.app478937;

final class Audio521362TrackMetadataListener implements StreamMetadataReader.Callback {
    final Audio521362                  audio;
    final AudioItem                    item;

    Audio521362TrackMetadataListener(final Audio521362 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
        
    }

    @Override
    public final void onMetadata(final StreamMetadata streamInfo) {
        Audio521362.access$3300(this.audio, this.item, streamInfo);
    }

    @Override
    public final void onError(final String errorMessage, final int errorType) {
        // Only types -3 and -1 are kept. Any other type is dropped, and streamErrorMessage keeps
        // its previous value.
        if (errorType == -3 || errorType == -1) {
            this.audio.streamErrorMessage = errorMessage;
        }
    }
}
