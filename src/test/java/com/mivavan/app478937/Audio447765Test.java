package com.mivavan.app478937;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio447765Test {
    @Test
    public void opensFromItsLauncherEntryAndPlaysARow() throws Exception {
        OpenAndPlay.check(Audio447765.class, "Audio 447765", "Remote tone");
    }
}
