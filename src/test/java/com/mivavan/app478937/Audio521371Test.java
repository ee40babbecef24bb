package com.mivavan.app478937;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio521371Test {
    @Test
    public void opensFromItsLauncherEntryAndPlaysARow() throws Exception {
        OpenAndPlay.check(Audio521371.class, "Audio 521371", "Remote tone");
    }
}
