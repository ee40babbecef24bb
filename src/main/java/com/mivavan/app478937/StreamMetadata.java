package com.mivavan.app478937;

/**
 * A stream server's statistics, as its statistics page (/7.html) gives them. empty() is the one
 * shared instance for a stream without statistics; the screen compares it by reference.
 */
public class StreamMetadata {
    /**
     * Every count is 0 and the title "". Because the screen compares by reference, a new instance
     * with these same values is not treated as empty.
     */
    private static final StreamMetadata EMPTY = new StreamMetadata(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    /** 1 while a source feeds the stream, 0 when it is offline. */
    public final int streamStatus;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    /** In kbit/s. */
    public final int bitrate;
    /**
     * Held as given; parse() passes it already trimmed.
     */
    private final String streamTitle;

    public StreamMetadata(int currentListeners, int streamStatus, int peakListeners, int maxListeners,
                          int uniqueListeners, int bitrate, String streamTitle) {
        this.currentListeners = currentListeners;
        this.streamStatus = streamStatus;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.streamTitle = streamTitle;
    }

    public static StreamMetadata empty() {
        return EMPTY;
    }

    /** The title now playing, "" when none. */
    public String getStreamTitle() {
        return streamTitle;
    }
}
