/*
 * Checks under Robolectric that values passed to the QuasavexSDK setters come back through
 * GetIntConfig at fixed indexes, and that default and unknown reads return what is expected.
 */
package com.brilerel.vrlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class QuasavexSDKTest {

    @Test
    public void wrappersPassValuesThroughToTheRuntime() {
        QuasavexSDK.SetCpuLevel(3);
        QuasavexSDK.SetSingleBuffer(1);
        QuasavexSDK.changeHeadwear(2);
        // Index 2 holds the CPU level, 3 the single-buffer flag and 0 the headwear; index 999
        // reads as 0.
        assertEquals(3, QuasavexSDK.GetIntConfig(2));
        assertEquals(1, QuasavexSDK.GetIntConfig(3));
        assertEquals(2, QuasavexSDK.GetIntConfig(0));
        assertEquals(90.0f, QuasavexSDK.GetFloatConfig(0), 0f);
        assertEquals(0, QuasavexSDK.GetIntConfig(999));
        assertTrue(QuasavexSDK.gethmdVersioninfo()[0].contains("stand-in"));
    }
}
