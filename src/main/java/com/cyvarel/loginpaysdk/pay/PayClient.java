/*
 * Turns each pay operation into a signed form POST to payUrl plus a path, and turns every answer
 * into a result code sent back to PicoPay. request builds the common fields and post signs and
 * sends them. One Answer subclass per operation decides which PicoPay callback gets the code and
 * what a successful data object means. The single instance keeps the merchant fields from
 * setMerchantInfo, and every later request is signed with them; they start empty.
 */
package com.cyvarel.loginpaysdk.pay;

import android.content.Context;

import com.cyvarel.loginpaysdk.exception.PicoException;
import com.cyvarel.loginpaysdk.net.HttpRequest;
import com.cyvarel.loginpaysdk.net.RequestListener;
import com.cyvarel.loginpaysdk.pay.model.PayOrder;
import com.cyvarel.loginpaysdk.utils.LogUtils;
import com.cyvarel.loginpaysdk.utils.Utility;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Talks to the pay service: each request is signed with the merchant secret, each answer's
 * signature is checked, and the result goes back to PicoPay.
 */
public class PayClient {

    private static final String TAG = "PayClient";

    // The pay service's address; PicoPay replaces it with the system setting paymentsdk_pay.
    public static String payUrl = "";

    /**
     * Result codes to messages; codes come from the service's ret_code or are chosen here, such as
     * 13005 after a placed order.
     */
    private static final Map<String, String> MESSAGES = new HashMap<String, String>();

    static {
        MESSAGES.put("10001", "network failure");
        MESSAGES.put("10002", "answer signature check failed");
        MESSAGES.put("11000", "merchant verified");
        MESSAGES.put("11001", "not signed in");
        MESSAGES.put("11002", "session invalid");
        MESSAGES.put("11003", "refresh token too old");
        MESSAGES.put("11004", "merchant keys missing");
        MESSAGES.put("12002", "amount must be above 0");
        MESSAGES.put("12003", "balance not enough");
        MESSAGES.put("12004", "balance enough");
        MESSAGES.put("12005", "payment not confirmed");
        MESSAGES.put("12006", "no order");
        MESSAGES.put("13000", "paid");
        MESSAGES.put("13001", "payment refused");
        MESSAGES.put("13002", "order unknown");
        MESSAGES.put("13003", "no trade number");
        MESSAGES.put("13004", "order found");
        MESSAGES.put("13005", "order placed");
        MESSAGES.put("14001", "no prepay id");
        MESSAGES.put("14002", "no prepay id");
        MESSAGES.put("14004", "token refresh failed");
    }

    /**
     * Created once with the application context, so a passed Activity is not kept.
     */
    private static PayClient instance;
    private final Context mContext;
    private String userId = "";
    private String appId = "";
    private String secret = "";

    private PayClient(Context context) {
        mContext = context;
    }

    public static synchronized PayClient getInstance(Context context) {
        if (instance == null) {
            instance = new PayClient(context.getApplicationContext());
        }
        return instance;
    }

    public static String getMessage(String code) {
        String message = MESSAGES.get(code);
        // A code not in the table gives a generic text: 99999 gives unknown error 99999.
        return message == null ? "unknown error " + code : message;
    }

    /**
     * Until this is called, requests carry empty user_id and app_id and are signed with an empty
     * secret.
     */
    public void setMerchantInfo(String userId, String appId, String secret) {
        this.userId = userId;
        this.appId = appId;
        this.secret = secret;
    }

    public void queryBalance(String token, String openId, String feeType, final String totalFee) {
        Map<String, Object> params = request(token, openId);
        params.put("fee_type", feeType);
        params.put("total_fee", totalFee);
        post("balance", params, new Answer() {
            @Override
            void onData(JSONObject data) {
                // totalFee must be a decimal string. A balance of 500 against 300 gives 12004; a
                // missing balance counts as 0 and gives 12003 for any positive amount.
                boolean enough = data.optLong("balance") >= Long.parseLong(totalFee);
                deliver(enough ? "12004" : "12003");
            }

            @Override
            void deliver(String code) {
                PicoPay.getInstance(mContext).onGetBalanceCallback(code, "");
            }
        });
    }

    public void payOrder(String token, PayOrder order) {
        Map<String, Object> params = request(token, order.getOpenId());
        params.put("out_trade_no", order.getOutTradeNo());
        params.put("subject", order.getSubject());
        // pay_code, fee_type and open_id may still be null; HttpRequest leaves null values out of
        // the form.
        params.put("total_fee", order.getTotalFree());
        params.put("fee_type", order.getFeeType());
        params.put("pay_code", order.getPayCode());
        post("order", params, new Answer() {
            @Override
            void onData(JSONObject data) {
                // Success is reported as 13005 with the prepay id, or with an empty string when
                // data lacks one.
                PicoPay.getInstance(mContext).onPayCallBack("13005", data.optString("prepay_id"));
            }

            @Override
            void deliver(String code) {
                PicoPay.getInstance(mContext).onPayCallBack(code, "");
            }
        });
    }

    public void paySingle(String token, String prepayId, String openId) {
        Map<String, Object> params = request(token, openId);
        params.put("prepay_id", prepayId);
        post("pay", params, new Answer() {
            @Override
            void onData(JSONObject data) {
                // The data is ignored; a zero ret_code alone is reported as 13000.
                deliver("13000");
            }

            @Override
            void deliver(String code) {
                PicoPay.getInstance(mContext).onPayCallBack(code, "");
            }
        });
    }

    public void queryOrder(String token, String outTradeNo) {
        // No open id is passed, so open_id stays null and is not sent.
        Map<String, Object> params = request(token, null);
        params.put("out_trade_no", outTradeNo);
        post("query", params, new Answer() {
            @Override
            void onData(JSONObject data) {
                // The data object is passed on as JSON text, {} when the answer had none.
                PicoPay.getInstance(mContext).onQueryOrderCallback("13004", data.toString());
            }

            @Override
            void deliver(String code) {
                PicoPay.getInstance(mContext).onQueryOrderCallback(code, "");
            }
        });
    }

    private Map<String, Object> request(String token, String openId) {
        Map<String, Object> params = new LinkedHashMap<String, Object>();
        params.put("user_id", userId);
        params.put("app_id", appId);
        params.put("access_token", token);
        params.put("open_id", openId);
        // Every request carries the timestamp, so it is part of every signature.
        params.put("timestamp", Utility.getTimeStamp());
        return params;
    }

    private void post(String path, Map<String, Object> params, RequestListener answer) {
        try {
            // The signature is computed before the signature field itself is added, so it covers
            // only the request fields.
            String signature = Utility.createSign(params, secret);
            // createSign adds the secret to the map for hashing; it is never sent.
            params.remove("app_secret");
            params.put("signature", signature);
        }
        catch (UnsupportedEncodingException e) {
            // This failure is reported at once on the calling thread, as 10001 through
            // Answer.onException, and no request is made.
            answer.onException(new PicoException(e.toString()));
            return;
        }
        HttpRequest.post(payUrl + "/" + path, params, answer);
    }

    /**
     * An answer whose signature fails the check is refused with 10002, a network failure gives
     * 10001, and a non-zero ret_code is passed on as the result code.
     */
    private abstract class Answer implements RequestListener {

        abstract void onData(JSONObject data);

        abstract void deliver(String code);

        @Override
        public void onComplete(String response) {
            // Text that is not JSON also gives 10002, before any signature check.
            JSONObject answer;
            try {
                answer = new JSONObject(response);
            }
            catch (JSONException e) {
                deliver("10002");
                return;
            }
            if (!Utility.validateSign(mContext, answer)) {
                LogUtils.w(TAG, "answer signature check failed");
                deliver("10002");
                return;
            }
            String code = answer.optString("ret_code");
            // Only the string 0 counts as success; a missing ret_code reads as empty and is passed
            // on as the code.
            if ("0".equals(code)) {
                JSONObject data = answer.optJSONObject("data");
                // onData never gets null: a missing data object becomes an empty one.
                onData(data == null ? new JSONObject() : data);
            }
            else {
                LogUtils.w(TAG, "answer " + code + " " + answer.optString("ret_msg"));
                deliver(code);
            }
        }

        @Override
        public void onException(PicoException e) {
            LogUtils.w(TAG, e.getMessage());
            deliver("10001");
        }
    }
}
