/*
 * Runs PicoPay's pay and queryOrders against a local payment service that setUp starts fresh for
 * each test, and checks the result codes the callback receives. startService points the
 * "paymentsdk_pay" global setting and RefreshTokenApi.refreshUrl at that service. signIn writes
 * the stored token with a chosen access time. Each test then sets balances or refresh tokens on
 * the service, calls PicoPay and waits with await until codes holds a result. All tests share the
 * codes list, which callBack fills and which a test clears before a second call.
 */
package com.cyvarel.loginpaysdk.pay;

import static com.cyvarel.loginpaysdk.PayTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.provider.Settings;
import android.widget.TextView;

import com.cyvarel.loginpaysdk.PayTestSupport;
import com.cyvarel.loginpaysdk.auth.AccessInfo;
import com.cyvarel.loginpaysdk.openapi.RefreshTokenApi;
import com.cyvarel.loginpaysdk.pay.model.PayOrder;
import com.cyvarel.loginpaysdk.pay.model.QueryOrder;
import com.cyvarel.loginpaysdk.utils.PicoAccessTokenKeeper;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.PayServiceStandIn;

@RunWith(RobolectricTestRunner.class)
public class PicoPayTest {

    /**
     * One secret goes into the app's metadata and also signs the service's answers;
     * answerSignedWithAnotherSecretIsRefused breaks that match on purpose.
     */
    private static final String SECRET = "merchant-secret";
    /**
     * signIn(now - 3 * HOUR) with a 7200 s lifetime puts the token one hour past expiry: 3 h
     * elapsed against 2 h allowed.
     */
    private static final long HOUR = 3600 * 1000L;

    private Application app;
    private PayServiceStandIn service;
    private final List<String> codes = new ArrayList<>();
    /**
     * Keeps only the code, so every assertion compares codes in arrival order.
     */
    private final PaySdkCallBack callBack = (code, msg) -> codes.add(code);

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The argument is an offset for the synced time; UtilityTest shows reset(DAY) moving
        // Utility.getTime a day ahead, so 0 keeps it at the device clock.
        PayTestSupport.reset(0);
        PayTestSupport.setMetaData(app, SECRET);
        startService(SECRET);
    }

    @After
    public void tearDown() {
        service.stop();
    }

    private void startService(String secret) throws Exception {
        // Stops the service from setUp before a test replaces it, so one server runs at a time and
        // tearDown stops the one in use.
        if (service != null) {
            service.stop();
        }
        service = new PayServiceStandIn(secret);
        Settings.Global.putString(app.getContentResolver(), "paymentsdk_pay", service.url());
        RefreshTokenApi.refreshUrl = service.url() + "/token";
    }

    private void signIn(long accessTime) {
        PicoAccessTokenKeeper.writeAccessToken(app, new AccessInfo("user-1", "access-1", "refresh-1", 7200, accessTime));
        // Saving the refresh time right after the token makes the chosen accessTime alone decide
        // whether the token counts as expired.
        PicoAccessTokenKeeper.saveRefreshTokenTime(app);
    }

    private static PayOrder order(String payCode) {
        PayOrder order = new PayOrder();
        order.setOutTradeNo("T-1");
        order.setSubject("sword");
        order.setTotalFree(100);
        order.setPayCode(payCode);
        return order;
    }

    private List<String> pay(PayOrder order) throws InterruptedException {
        PicoPay.getInstance(app).pay(order, callBack);
        // pay answers on another thread, so this blocks until the first code arrives; codes that
        // come later can still join the returned list.
        await(() -> !codes.isEmpty());
        return codes;
    }

    @Test
    public void paysOnceTheAccountHasABalance() throws Exception {
        signIn(System.currentTimeMillis());
        service.setBalance("user-1", 500);
        // A null pay code pays from the balance: 500 covers the total of 100.
        assertEquals(List.of("13000"), pay(order(null)));
    }

    @Test
    public void unpaidAccountHasNotEnoughBalance() throws Exception {
        signIn(System.currentTimeMillis());
        assertEquals(List.of("12003"), pay(order(null)));
    }

    @Test
    public void orderWithPayCodeIsPlacedAndTheQueryReportsItUnpaid() throws Exception {
        signIn(System.currentTimeMillis());
        // With a pay code the order is placed (13001) instead of being paid, so the query that
        // follows finds T-1 unpaid.
        assertEquals(List.of("13001"), pay(order("code-1")));
        codes.clear();
        List<QueryOrder> found = new ArrayList<>();
        PicoPay.getInstance(app).queryOrders("T-1", new QueryOrderCallback() {
            public void callback(String code, String msg) { codes.add(code); }
            public void queryCallback(String code, QueryOrder order) { found.add(order); }
        });
        await(() -> !found.isEmpty());
        assertEquals(List.of("13004"), codes);
        assertEquals("T-1", found.get(0).getOutTradeNo());
        assertFalse(found.get(0).isPaid());

        codes.clear();
        PayOrder free = order("code-1");
        // A total of 0 is refused with 12002 even for an order that was accepted at 100.
        free.setTotalFree(0);
        assertEquals(List.of("12002"), pay(free));
    }

    @Test
    public void refusesWithoutSignInOrMerchantKeys() throws Exception {
        // Nobody is signed in. With no await, this proves the refusal reaches the callback before
        // pay returns.
        PicoPay.getInstance(app).pay(order(null), callBack);
        assertEquals(List.of("11001"), codes);

        PayTestSupport.reset(0);
        // Dropping the merchant metadata and then signing in leaves the missing keys as the only
        // reason for 11004.
        PayTestSupport.setMetaData(app, null);
        codes.clear();
        signIn(System.currentTimeMillis());
        PicoPay.getInstance(app).queryOrders("T-1", callBack);
        assertEquals("11004", codes.get(0));
    }

    @Test
    public void afterSigningOutThePaymentStopsAt11001() throws Exception {
        signIn(System.currentTimeMillis());
        assertEquals(List.of("12003"), pay(order(null)));
        codes.clear();
        // A blank AccessInfo stands for signing out.
        PicoAccessTokenKeeper.writeAccessToken(app, new AccessInfo("", "", "", 0, 0));
        // With the NTP time now cached, a payment that went on would refuse this amount at once (12002).
        PayOrder free = order(null);
        free.setTotalFree(0);
        PicoPay.getInstance(app).pay(free, callBack);
        assertEquals(List.of("11001"), codes);
    }

    @Test
    public void expiredTokenIsRefreshedThenPaid() throws Exception {
        service.registerRefreshToken("refresh-1", "user-1");
        service.setBalance("user-1", 500);
        signIn(System.currentTimeMillis() - 3 * HOUR);
        assertEquals(List.of("13000"), pay(order(null)));
        // The refresh stored a new access token in place of "access-1".
        assertNotEquals("access-1", PicoAccessTokenKeeper.readAccessToken(app).getAccessToken());
    }

    @Test
    public void refusedRefreshReports14004() throws Exception {
        // No refresh token is registered with the service, so the refresh it needs is refused.
        signIn(System.currentTimeMillis() - 3 * HOUR);
        assertEquals(List.of("14004"), pay(order(null)));
    }

    @Test
    public void queryWithoutTradeNumberReports13003() throws Exception {
        signIn(System.currentTimeMillis());
        // An empty trade number is refused at once, with no call to the service.
        PicoPay.getInstance(app).queryOrders("", callBack);
        assertEquals(List.of("13003"), codes);
    }

    @Test
    public void cancelOrBackOnTheConfirmationScreenReports12005() throws Exception {
        signIn(System.currentTimeMillis());
        // setShowUI(true) makes pay open PayValidationSingleActivity and wait for the user. That
        // start happens off the test thread, hence the await.
        PicoPay.getInstance(app).setShowUI(true).pay(order("code-1"), callBack);
        await(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent intent = shadowOf(app).getNextStartedActivity();
        PayValidationSingleActivity screen = Robolectric.buildActivity(PayValidationSingleActivity.class, intent)
                .setup().get();
        // The confirmation screen shows the order total, 100.
        assertEquals("100", ((TextView) screen.findViewById(android.R.id.message)).getText().toString());
        screen.findViewById(android.R.id.button2).performClick();
        // A second screen built from the same intent is left with Back. Together with the cancel
        // button on the first screen, this gives two 12005 codes.
        Robolectric.buildActivity(PayValidationSingleActivity.class, intent).setup().get().onBackPressed();
        assertEquals(List.of("12005", "12005"), codes);
    }

    @Test
    public void answerSignedWithAnotherSecretIsRefused() throws Exception {
        // Answers signed with a different secret fail the check against the metadata secret, so a
        // payment that would otherwise succeed ends in 10002.
        startService("not-the-merchant-secret");
        signIn(System.currentTimeMillis());
        service.setBalance("user-1", 500);
        assertEquals(List.of("10002"), pay(order(null)));
    }
}
