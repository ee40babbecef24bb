/*
 * PlaylistListener that forwards metadata for its item to the owner and stores a track name only
 * when the stream id is -3 or -1.
 */
package com.mivavan.app478937;

final class TrackLoadListener implements PlaylistListener
{
	final Audio601017 owner;
	final AudioItem item;

	TrackLoadListener(final Audio601017 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onMetadata(TrackMetadata aiIcyMeta)
	{
		owner.handleMetadata(item, aiIcyMeta);
	}

	@Override
	public final void onTrackName(String strTrackName, int streamId)
	{
		if (streamId == -3 || streamId == -1) {
			owner.streamTitle = strTrackName;
		}
	}
}
