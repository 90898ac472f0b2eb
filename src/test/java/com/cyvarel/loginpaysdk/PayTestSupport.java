/*
 * Test helpers for the pay SDK. reset clears static fields by reflection and points NTP at
 * localhost, setMetaData installs merchant meta-data on the Robolectric package info, and await
 * polls a condition while running main-looper work. Call reset before each test, because the SDK's
 * singletons and caches otherwise carry over.
 */
package com.cyvarel.loginpaysdk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;
import android.os.Looper;

import com.cyvarel.loginpaysdk.pay.PicoPay;
import com.cyvarel.loginpaysdk.utils.Utility;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import standin.NtpStandIn;

/** Resets the SDK's static state between tests and waits for its asynchronous answers. */
public final class PayTestSupport {

    private PayTestSupport() {
    }

    /** A fresh SDK: no PicoPay instance, no cached NTP time or country; NTP answers from this machine. */
    public static void reset(long ntpOffsetMs) throws Exception {
        setStatic(PicoPay.class, "instance", null);
        PicoPay.isStart = false;
        setStatic(Utility.class, "ntpTime", 0L);
        setStatic(Utility.class, "sCountryCode", null);
        NtpStandIn.start(ntpOffsetMs);
        // With this set, Utility's later NTP requests go to this machine.
        Utility.NTP_HOST = "localhost";
    }

    /** The host app's merchant meta-data; a null secret leaves the pay key out. */
    public static void setMetaData(Application app, String secret) {
        Bundle metaData = new Bundle();
        metaData.putString("pico_merchant_id", "merchant-1");
        metaData.putString("pico_app_id", "app-1");
        metaData.putString("pico_app_id_foreign", "app-foreign");
        // putString with a null value stores a null mapping, which getString reads back as null,
        // the same as a missing key.
        metaData.putString("pico_pay_key", secret);
        // The whole meta-data bundle is replaced, so keys from an earlier call do not survive.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData = metaData;
    }

    /** Lets background work finish and runs what it posts to the main thread, until done. */
    public static void await(BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            // Throws AssertionError after 15 s. A condition that is already true returns before
            // any sleep.
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(5);
            // idle runs the tasks queued on the main looper, so callbacks that background work
            // posts there can make the condition true.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        // Needed because these fields are private to their classes.
        field.setAccessible(true);
        field.set(null, value);
    }
}
