/*
 * Checks Utility's static helpers: signing and verifying a request map, splitting a URL into a
 * Bundle, reading error answers from JSON, choosing the app key by country and taking the time
 * from NTP. Tests that depend on the metadata or on the NTP offset call PayTestSupport.reset
 * first.
 */
package com.cyvarel.loginpaysdk.utils;

import static com.cyvarel.loginpaysdk.PayTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Bundle;
import android.provider.Settings;

import com.cyvarel.loginpaysdk.PayTestSupport;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UtilityTest {

    private static final long DAY = 24 * 3600 * 1000L;

    @Test
    public void signsChecksAndParses() throws Exception {
        Map<String, Object> request = new HashMap<>();
        request.put("subject", "a b");
        request.put("total_fee", 100);
        // The signature covers the two other entries under the key "secret"; validateSign takes no
        // key and still accepts it.
        request.put("signature", Utility.createSign(request, "secret"));
        // A copy is checked, so request keeps its signature entry for the tampered check below,
        // whatever validateSign does to its argument.
        assertTrue(Utility.validateSign(new HashMap<>(request)));
        // Changing only the amount, 100 to 101, must make the old signature fail.
        request.put("total_fee", 101);
        assertFalse(Utility.validateSign(request));

        // The fragment is read after the query, so b=3 after # replaces b=2.
        Bundle url = Utility.parseUrl("http://host/p?a=1&b=2#b=3");
        assertEquals("1", url.getString("a"));
        assertEquals("3", url.getString("b"));
        // A key with no "=" and a key with an empty value both give "". The fragment value is
        // percent-decoded, so %2B turns into "+".
        url = Utility.parseUrl("http://host/p?flag&a=#token=x%2By==");
        assertEquals("", url.getString("flag"));
        assertEquals("", url.getString("a"));
        assertEquals("x+y==", url.getString("token"));
        assertEquals("standin-device-1", Utility.getProperties());
    }

    @Test
    public void decodeJsonReadsErrorAnswersAndRejectsGarbage() {
        Bundle error = Utility.decodeJson("{\"ret_code\":11002,\"ret_msg\":\"expired\"}");
        assertEquals("11002", error.getString("ret_code"));
        assertEquals("expired", error.getString("ret_msg"));
        // null means "not an error answer": text that isn't JSON, JSON without ret_code, ret_code
        // 0 and the empty string all give it.
        assertNull(Utility.decodeJson("not json {"));
        assertNull(Utility.decodeJson("{\"ret_msg\":\"no code\"}"));
        assertNull(Utility.decodeJson("{\"ret_code\":0}"));
        assertNull(Utility.decodeJson(""));
    }

    @Test
    public void appKeyOutsideChinaReadsTheForeignKey() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PayTestSupport.reset(0);
        PayTestSupport.setMetaData(app, "secret");
        assertEquals("app-1", Utility.getAppKey(app, "pico_app_id"));
        // Writing the country alone changes nothing until getLocalCountry reads it again; after
        // that the key for pico_app_id switches to the foreign one.
        Settings.Global.putString(app.getContentResolver(), "user_settings_initialized", "US");
        Utility.getLocalCountry(app);
        assertEquals("app-foreign", Utility.getAppKey(app, "pico_app_id"));
    }

    @Test
    public void timeFollowsAFarOffNtpAnswer() throws Exception {
        // Makes the NTP answer a day ahead of the device clock.
        PayTestSupport.reset(DAY);
        AtomicBoolean synced = new AtomicBoolean();
        Utility.getNTPTime(new NtpCallback() {
            @Override
            public void onResult(boolean isSuccess) {
                synced.set(isSuccess);
            }
        });
        await(synced::get);
        long expected = System.currentTimeMillis() + DAY;
        // A 60 s margin covers the time the sync and the test take; the day's offset must show in
        // getTime.
        assertTrue(Math.abs(Utility.getTime() - expected) < 60 * 1000);
        // Puts the offset back so later tests get the device time.
        PayTestSupport.reset(0);
    }
}
