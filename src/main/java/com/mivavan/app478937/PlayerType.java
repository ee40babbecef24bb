package com.mivavan.app478937;

/** How a screen plays its tracks (PodcastPreferences.getPlayerType). */
public enum PlayerType {
    /**
     * The only constant; the stored names and getPlayerType's default must match it.
     */
    STREAM
}
