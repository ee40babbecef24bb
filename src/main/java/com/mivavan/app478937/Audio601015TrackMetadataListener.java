/*
 * StreamInfoTask.Callback for one Audio601015 and one AudioItem. onMetadata passes the item and
 * the metadata to Audio601015.access$3300, and onError writes the message to streamError.
 */
package com.mivavan.app478937;

final class Audio601015TrackMetadataListener
implements StreamInfoTask.Callback
{
    final AudioItem item;
    final Audio601015 audio;

    Audio601015TrackMetadataListener(Audio601015 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onError(String message, int code)
    {
        // Only codes -3 and -1 are recorded; both branches just return, with no other effect.
        if (code == -3 || code == -1)
        {
            audio.streamError = message;
            return;
        } else
        {
            return;
        }
    }

    @Override
    public final void onMetadata(StreamMetadata streammetadata)
    {
        Audio601015.access$3300(audio, item, streammetadata);
    }
}
