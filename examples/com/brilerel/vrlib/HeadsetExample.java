/*
 * Makes QuasavexSDK's setter calls before any read, then prints integer config slots 0, 2, 4 and 5
 * and float slot 0 under the labels written beside each.
 */
package com.brilerel.vrlib;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Sets the headset's options and reads its configuration through QuasavexSDK's wrappers. */
@RunWith(RobolectricTestRunner.class)
public class HeadsetExample {

    @Test
    public void run() {
        QuasavexSDK.changeHeadwear(1);
        QuasavexSDK.setPupillaryPoint(true);
        QuasavexSDK.SetCpuLevel(2);
        QuasavexSDK.SetSingleBuffer(0);
        System.out.println("headwear " + QuasavexSDK.GetIntConfig(0) + ", cpu level "
                + QuasavexSDK.GetIntConfig(2) + ", eye buffer " + QuasavexSDK.GetIntConfig(4)
                + "x" + QuasavexSDK.GetIntConfig(5) + ", fov " + QuasavexSDK.GetFloatConfig(0));
        // String.join needs a non-null result from gethmdVersioninfo and throws
        // NullPointerException otherwise.
        System.out.println("version info " + String.join(" / ", QuasavexSDK.gethmdVersioninfo()));
    }
}
