package com.mivavan.app478937;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio521345Test {
    @Test
    public void opensFromItsLauncherEntryAndPlaysARow() throws Exception {
        OpenAndPlay.check(Audio521345.class, "Audio 521345", "Remote tone");
    }
}
