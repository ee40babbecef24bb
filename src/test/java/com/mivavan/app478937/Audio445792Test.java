package com.mivavan.app478937;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio445792Test {
    @Test
    public void opensFromItsLauncherEntryAndPlaysARow() throws Exception {
        OpenAndPlay.check(Audio445792.class, "Evening Tones", "Remote evening tone");
    }
}
