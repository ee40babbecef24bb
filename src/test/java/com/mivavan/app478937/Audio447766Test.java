package com.mivavan.app478937;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio447766Test {
    @Test
    public void opensFromItsLauncherEntryAndPlaysARow() throws Exception {
        OpenAndPlay.check(Audio447766.class, "Audio 447766", "Remote tone");
    }
}
