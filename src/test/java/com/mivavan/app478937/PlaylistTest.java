package com.mivavan.app478937;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PlaylistTest {
    static Playlist playlist(Playlist.RepeatMode repeat) {
        String[] files = {"a", "b", "c"};
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander("p", "P");
        builder.repeatMode = repeat;
        return builder.expand(files, files, files, new String[]{"asset", "remote", "stream"}).build();
    }

    @Test
    public void advanceFollowsRepeatAndShuffle() {
        Playlist off = playlist(Playlist.RepeatMode.OFF);
        off.setCurrentIndex(2);
        assertFalse(off.advance(Playlist.AdvanceReason.MANUAL));
        off.previous();
        assertEquals(1, off.getCurrentIndex());

        Playlist one = playlist(Playlist.RepeatMode.ONE_TRACK);
        one.setCurrentIndex(2);
        assertTrue(one.advance(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(2, one.getCurrentIndex());
        assertTrue(one.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, one.getCurrentIndex());

        Playlist all = playlist(Playlist.RepeatMode.ALL_TRACKS);
        all.setCurrentIndex(1);
        all.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        all.shuffle();
        boolean[] seen = new boolean[3];
        for (int i = 0; i < 3; i++) {
            seen[all.getCurrentIndex()] = true;
            assertTrue(all.advance(Playlist.AdvanceReason.MANUAL));
        }
        assertTrue(seen[0] && seen[1] && seen[2]);
        assertEquals(1, all.getCurrentIndex());
    }
}
