/*
 * Runs the payment flow in one test: it points the pay setting and the token address at a
 * PayServiceStandIn and stores signed-in tokens. It then makes a plain payment, a payment
 * confirmed on the screen, and an order query. Each step blocks until its callback has recorded a
 * new result code in codes, so the steps run strictly one after another and share one PayOrder.
 */
package com.cyvarel.loginpaysdk;

import static com.cyvarel.loginpaysdk.PayTestSupport.await;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.provider.Settings;

import com.cyvarel.loginpaysdk.auth.AccessInfo;
import com.cyvarel.loginpaysdk.openapi.RefreshTokenApi;
import com.cyvarel.loginpaysdk.pay.PaySdkCallBack;
import com.cyvarel.loginpaysdk.pay.PayValidationSingleActivity;
import com.cyvarel.loginpaysdk.pay.PicoPay;
import com.cyvarel.loginpaysdk.pay.QueryOrderCallback;
import com.cyvarel.loginpaysdk.pay.model.PayOrder;
import com.cyvarel.loginpaysdk.pay.model.QueryOrder;
import com.cyvarel.loginpaysdk.utils.PicoAccessTokenKeeper;
import com.cyvarel.loginpaysdk.utils.Utility;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.PayServiceStandIn;

/**
 * The host app's part: starts the stand-ins, signs in, sets the merchant meta-data and the
 * settings, then pays, pays again confirming on the screen, and queries the order.
 */
@RunWith(RobolectricTestRunner.class)
public class PayExample {

    /**
     * Result codes in arrival order; waitForAnswer counts them to tell that a new answer came.
     */
    private final List<String> codes = new ArrayList<>();

    /**
     * Returns a QueryOrderCallback so one helper serves both pay and queryOrders. Only callback
     * records a code; queryCallback just prints, so waitForAnswer after a query returns only once
     * callback also runs.
     */
    private PaySdkCallBack print(final String what) {
        return new QueryOrderCallback() {
            @Override
            public void callback(String code, String msg) {
                System.out.println(what + ": " + code + " " + msg);
                codes.add(code);
            }

            @Override
            public void queryCallback(String code, QueryOrder order) {
                System.out.println(what + ": " + order);
            }
        };
    }

    private void waitForAnswer() throws InterruptedException {
        // The count is taken before waiting, so a code already recorded for an earlier step does
        // not end this wait.
        int seen = codes.size();
        await(() -> codes.size() > seen);
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PayTestSupport.reset(0);
        PayServiceStandIn service = new PayServiceStandIn("merchant-secret");
        // PayClient.payUrl is replaced from this setting, so it names the base address; requests
        // go to it plus /balance, /order, /pay or /query.
        Settings.Global.putString(app.getContentResolver(), "paymentsdk_pay", service.url());
        RefreshTokenApi.refreshUrl = service.url() + "/token";
        PayTestSupport.setMetaData(app, "merchant-secret");

        // Signing in is the host's part: it keeps the tokens the sign-in service answered.
        PicoAccessTokenKeeper.writeAccessToken(app, AccessInfo.parseAccessToken("{\"ret_code\":0,\"data\":"
                + "{\"open_id\":\"player-1\",\"expires_in\":\"7200\",\"access_token\":\"a-1\",\"refresh_token\":\"r-1\"}}"));
        PicoAccessTokenKeeper.saveRefreshTokenTime(app);

        PayOrder order = new PayOrder();
        order.setOutTradeNo("T-100");
        order.setSubject("extra level");
        // pay_code is still null for this first payment, and HttpRequest drops null form values.
        order.setTotalFree(300);
        PicoPay.getInstance(app).pay(order, print("pay"));
        waitForAnswer();

        order.setPayCode("shop-code");
        // The same order, now carrying a pay code, is paid again with setShowUI(true); the next
        // lines expect this to start an activity.
        PicoPay.getInstance(app).setShowUI(true).pay(order, print("pay with confirmation"));
        // peek leaves the intent queued, so getNextStartedActivity below still takes it and builds
        // the screen from it.
        await(() -> shadowOf(app).peekNextStartedActivity() != null);
        PayValidationSingleActivity screen = Robolectric.buildActivity(PayValidationSingleActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        // button1 is Confirm, which reports onValidated(true) and finishes the screen.
        screen.findViewById(android.R.id.button1).performClick();
        waitForAnswer();

        // Queries by the trade number used for both payments.
        PicoPay.getInstance(app).queryOrders("T-100", print("query"));
        waitForAnswer();

        System.out.println("time " + Utility.getDate() + ", UA " + Utility.generateUA(app)
                + ", GUID " + Utility.generateGUID() + ", getprop " + Utility.getProperties());
        // Stops the service only after all three answers have been awaited.
        service.stop();
    }
}
