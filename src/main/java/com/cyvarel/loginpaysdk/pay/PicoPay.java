/*
 * Runs the payment and order-query flow as a process-wide singleton, with each public entry point
 * reporting string result codes through a caller-supplied PaySdkCallBack. pay and queryOrders
 * first go through setCallBack, which loads merchant keys, the saved login and the pay URL, and
 * leaves the static isStart flag saying whether a usable session exists. A payment then gets
 * network time and either places an order directly (when the order has a pay code) or queries the
 * balance first. PayClient reports back through onGetBalanceCallback, onPayCallBack and
 * onQueryOrderCallback, which may chain the next step. Those chained steps read token, openId,
 * order and flag from fields stored earlier, so the fields must be set before the asynchronous
 * calls return.
 */
package com.cyvarel.loginpaysdk.pay;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.cyvarel.loginpaysdk.auth.AccessInfo;
import com.cyvarel.loginpaysdk.component.view.LoadingDialog;
import com.cyvarel.loginpaysdk.exception.PicoException;
import com.cyvarel.loginpaysdk.net.RequestListener;
import com.cyvarel.loginpaysdk.openapi.RefreshTokenApi;
import com.cyvarel.loginpaysdk.pay.model.PayOrder;
import com.cyvarel.loginpaysdk.pay.model.QueryOrder;
import com.cyvarel.loginpaysdk.utils.ConfigUtils;
import com.cyvarel.loginpaysdk.utils.LogUtils;
import com.cyvarel.loginpaysdk.utils.Logger;
import com.cyvarel.loginpaysdk.utils.NtpCallback;
import com.cyvarel.loginpaysdk.utils.PicoAccessTokenKeeper;
import com.cyvarel.loginpaysdk.utils.Utility;

public class PicoPay {

    public static final String TAG = PicoPay.class.getSimpleName();

    public static final int PAY_TYPE_ALL = 2; // 使用余额和订单支付
    /**
     * Static and shared by every caller; set by initLoginParameter and cleared by pay before a
     * token refresh, and it gates whether pay and queryOrders continue.
     */
    public static boolean isStart = false;
    private static PicoPay instance;
    private static final String USER_ID = "pico_pay_key";
    private static final String APP_ID = "pico_app_id";
    private static final String Merchant_ID = "pico_merchant_id";
    private static final String FEE_TYPE = "PIC";
    private Context mContext;
    private PaySdkCallBack callBack;
    private LoadingDialog mLoadingBar;
    private boolean showValidationUI = false;
    private ValidationCallBack innerCallBack;
    private AccessInfo mAccessInfo;
    private boolean mIsVerify = false;
    private PayOrder order;
    /**
     * Once setAutoPay has run, the callbacks chain balance check, order placement and final
     * payment instead of returning each step to the caller.
     */
    private boolean isAuto = false;
    private String refreshToken = "";
    private String mAppSecret = "";
    private String prepayId = "";
    private String openId = "";
    private String token = "";
    /**
     * Which auto-chain path is active: PAY_TYPE_ALL lets a "12004" balance result and a "13005"
     * order result continue, 1 continues only on "13005", and -1 (reset after paySingle) continues
     * on neither.
     */
    private int flag = -1;
    private long expiresTime;
    private long accessTokenTime;
    private int type = -1;

    private PicoPay(Context ctx) {
        mContext = ctx;
	}

	/**
	 * Keeps only the application context, so the instance does not hold on to an Activity; the
	 * first Context passed fixes the instance for the process.
	 */
	public static PicoPay getInstance(Context ctx) {
        if (instance == null) {
            synchronized (PicoPay.class) {
                if (instance == null)
                    instance = new PicoPay(ctx.getApplicationContext());
            }
        }
        return instance;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * A non-empty "pay" value under "paymentsdk" from ConfigUtils replaces PayClient.payUrl; when
     * the value is empty, the current URL stays.
     */
    private void getUrlWithSuffix() {
        String url = ConfigUtils.getValue("paymentsdk", "pay", mContext.getContentResolver());
        if (!TextUtils.isEmpty(url)) {
            LogUtils.i("PicoPay", "GetUrlWithSuffix is success");
            PayClient.payUrl = url;
        }
    }

    /**
     * Copies the saved token, refresh token, openId, expiry and token time into fields, so later
     * steps use this snapshot rather than re-reading the keeper.
     */
    private void initLoginParameter() {
        AccessInfo accessInfo = PicoAccessTokenKeeper.readAccessToken(mContext);
        // isStart becomes true only when the session is valid and the refresh token has not run
        // out, and false otherwise, so a signed-out user's call stops at 11001. Both failures
        // report 11001 although they log different messages.
        isStart = false;
        if (accessInfo.isSessionValid()) {
            if (PicoAccessTokenKeeper.isOverTime4RefreshToken(mContext)) {
                onPayCallBack("11001", "");
                Log.w(TAG, "initLoginParameter: " + PayClient.getMessage("11003"));
            } else {
                isStart = true;
                token = accessInfo.getAccessToken();
                refreshToken = accessInfo.getRefreshToken();
                openId = accessInfo.getOpenId();
                expiresTime = accessInfo.getExpiresTime();
                accessTokenTime = accessInfo.getAccessTIme();
            }
        } else {
            onPayCallBack("11001", "");
            Log.w(TAG, "initLoginParameter: " + PayClient.getMessage("11002"));
        }

    }

    /**
     * 商户验证
     *
     * @param context
     */
    private void merchantVerification(Context context) {
        Utility.getLocalCountry(context);
        String appId = Utility.getAppKey(context, Merchant_ID);
        String userId = Utility.getAppKey(context, APP_ID);
        if ("".equals(mAppSecret))
            mAppSecret = Utility.getAppKey(context, USER_ID);
        if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(userId)
                || TextUtils.isEmpty(mAppSecret)) {
            LogUtils.w("PicoPay", "Missing parameters");
            onVerifyCallback("11004");
            return;
        }
        PayClient.getInstance(context).setMerchantInfo(userId, appId, mAppSecret);
        onVerifyCallback("11000");
    }

    /**
     * 商户验证回调
     *
     * @param errorCode
     */
    private void onVerifyCallback(String errorCode) {
        if (errorCode.equals("11000")) {
            mIsVerify = true;
            return;
        }
        if (callBack != null) {//此判断避免在没调用支付代码，直接回调verify callback
            callBack.callback(errorCode, PayClient.getMessage(errorCode));
        }
    }

    /**
     * 支付：有商家码时直接下单支付，否则先查询余额
     *
     * @param token  用户凭证
     * @param openId 用户凭证
     * @param order  订单
     */
    private void payUniteBlanceOderPay(String token, String openId, PayOrder order) {

        // getType returns true, so the choice rests only on whether the order carries a pay code.
        if (!TextUtils.isEmpty(order.getPayCode()) && getType()) {
            // 商家码支付
            LogUtils.i("PicoPay", "Pay by Business code");
            payOrder(token, openId, order);
        } else {
            // 其他支付方式
            LogUtils.i("PicoPay", "Pay by Pcoin");
            getBalance(token, openId, order.getFeeType(), order.getTotalFree());
        }
    }

    /**
     * 查询余额
     *
     * @param token
     * @param openId
     * @param feeType
     * @param totalFee
     */
    public void getBalance(String token, String openId, String feeType, int totalFee) {

        if (TextUtils.isEmpty(token) || TextUtils.isEmpty(openId)) {
            // Failures are reported only while isStart is true, so a call made without a valid
            // session returns silently.
            if (isStart)
                getInstance(mContext).onGetBalanceCallback("11001", PayClient.getMessage("11001"));
            return;
        }
        if (totalFee <= 0) {
            if (isStart)
                getInstance(mContext).onGetBalanceCallback("12002", PayClient.getMessage("12002"));
            return;
        }
        if (TextUtils.isEmpty(feeType)) {
            // An empty fee type falls back to "PIC" before the query.
            feeType = FEE_TYPE;
        }
        if (showValidationUI)
            showLoading(true);
        PayClient.getInstance(mContext).queryBalance(token, openId, feeType, Integer.toString(totalFee));
    }

    /**
     * 查询余额结果回调
     *
     * @param result
     */
    void onGetBalanceCallback(String errorCode, String result) {
        if (showValidationUI)
            showLoading(false);
        // In auto mode with flag PAY_TYPE_ALL, code "12004" continues into placing the order with
        // the stored token, openId and order instead of reaching the caller.
        if (isAuto && flag == PAY_TYPE_ALL && "12004".equals(errorCode)) {
            payOrder(token, openId, order);
        } else if (callBack != null) {
            callBack.callback(errorCode, TextUtils.isEmpty(result) ? PayClient.getMessage(errorCode) : result);
        }
    }

    /**
     * 下单并且支付
     *
     * @param token
     * @param openId
     * @param order
     */
    public void payOrder(final String token, String openId, final PayOrder order) {
        // The checks run in a fixed order: merchant verification, then token, then order, each
        // ending the call with its own code.
        if (!mIsVerify) {
            if (callBack != null)
                callBack.callback("11004", PayClient.getMessage("11004"));
            return;
        }

        if (TextUtils.isEmpty(token)) {
            if (callBack != null)
                callBack.callback("11001", PayClient.getMessage("11001"));
            return;
        }
        if (order == null) {
            if (callBack != null)
                callBack.callback("12006", PayClient.getMessage("12006"));
            return;
        }

        order.setOpenId(openId);
        LogUtils.i("PicoPay", order.toString());
        // With the validation UI on, the order is sent only after the validation screen reports
        // back through innerCallBack; a rejection becomes "12005" through onPayCallBack.
        if (showValidationUI) {
            innerCallBack = new ValidationCallBack() {
                @Override
                public void onValidated(boolean isPass) {
                    if (isPass) {
                        if (showValidationUI)
                            showLoading(true);
                        PayClient.getInstance(mContext).payOrder(token, order);
                    } else {
                        getInstance(mContext).onPayCallBack("12005", "");
                    }
                }
            };

            Intent intent = new Intent();
            intent.setClass(mContext.getApplicationContext(), PayValidationSingleActivity.class);
            // NEW_TASK is needed because the activity is started from the application context.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The amount is passed as a string made from the order's total fee.
            intent.putExtra("sum", "" + order.getTotalFree());
            mContext.startActivity(intent);
        } else {
            PayClient.getInstance(mContext).payOrder(token, order);
        }
    }

    /**
     * 根据订单下单支付回调
     *
     * @param errorCode
     * @param prepayId
     */
    void onPayCallBack(String errorCode, String prepayId) {
        if (showValidationUI)
            showLoading(false);
        // && binds tighter than ||, so this is true only in auto mode, with code "13005" and flag
        // 1 or PAY_TYPE_ALL; the id is then stored and the final payment starts.
        if (isAuto && (flag == 1 && "13005".equals(errorCode) || flag == PAY_TYPE_ALL && "13005".equals(errorCode))) {
            this.prepayId = prepayId;
            paySingle(token, this.prepayId, openId);
            // Resetting flag stops the next "13005" result from starting another payment.
            flag = -1;
        } else if (callBack != null) {
            callBack.callback(errorCode, TextUtils.isEmpty(prepayId) ? PayClient.getMessage(errorCode)
                    : prepayId);
        }
    }

    /**
     * 完成支付
     *
     * @param token
     * @param prepayId
     * @param openId
     */
    public void paySingle(String token, String prepayId, String openId) {
        if (!mIsVerify) {
            if (callBack != null)
                callBack.callback("11004", PayClient.getMessage("11004"));
            return;
        }

        if (TextUtils.isEmpty(token)) {
            if (callBack != null)
                callBack.callback("11001", PayClient.getMessage("11001"));
            return;
        }
        // An empty prepay id logs the "14002" message but reports "14001" to the caller.
        if (TextUtils.isEmpty(prepayId)) {
            Log.w(TAG, "paySingle: " + PayClient.getMessage("14002"));
            if (callBack != null)
                callBack.callback("14001", PayClient.getMessage("14001"));
            return;
        }

        if (showValidationUI)
            showLoading(true);
        PayClient.getInstance(mContext).paySingle(token, prepayId, openId);
    }

    // 这层是外界 paySingle
    public void paySingle(final String token, final String openId, final PayOrder order, final int flag) {
        Utility.getNTPTime(new NtpCallback() {
            @Override
            public void onResult(boolean isSuccess) {
                // isAuto is false until setCallBack has run setAutoPay, so calling this before pay
                // or queryOrders reports "11001" if isStart is set and otherwise nothing.
                if (!isAuto) {
                    Logger.d(TAG, "Please Init");
                    if (isStart)
                        getInstance(mContext).onGetBalanceCallback("11001", PayClient.getMessage("11001"));
                    return;
                }
                if (order == null) {
                    if (callBack != null)
                        callBack.callback("12006", PayClient.getMessage("12006"));
                    return;
                }
                PicoPay.this.flag = flag;
                PicoPay.this.token = token;
                PicoPay.this.openId = openId;
                PicoPay.this.order = order;
                payUniteBlanceOderPay(token, openId, order);
            }
        });
    }

    /**
     * On success, the new token and its refresh time are saved, then pay is called again with the
     * stored order and callback, so the flow restarts from the new login. On failure, "14004" goes
     * through onPayCallBack.
     */
    private void refreshTokenAPI() {
        String appId = Utility.getAppKey(mContext, APP_ID);
        RefreshTokenApi refreshTokenApi = RefreshTokenApi.create(mContext);
        refreshTokenApi.refreshToken(appId, refreshToken, new RequestListener() {
            @Override
            public void onComplete(String response) {
                AccessInfo accessInfo = AccessInfo.parseAccessToken(response);
                PicoAccessTokenKeeper.saveRefreshTokenTime(mContext);
                PicoAccessTokenKeeper.writeAccessToken(mContext, accessInfo);
                pay(order, callBack);
            }

            @Override
            public void onException(PicoException e) {
                onPayCallBack("14004", PayClient.getMessage("14004"));
            }
        });
    }

    /**
     * The full setup runs whenever isStart is false, which includes the first call and the call
     * after a failed login or a refresh; otherwise only the login snapshot is reloaded.
     */
    private void setCallBack(PaySdkCallBack callBack) {
        this.callBack = callBack;
        if (!isStart) {
            merchantVerification(mContext);
            setAutoPay();
            initLoginParameter();
            getUrlWithSuffix();
        } else {
            initLoginParameter();
        }
    }

    /**
     * 下单
     *
     * @param order
     * @param callBack
     */
    public void pay(final PayOrder order, PaySdkCallBack callBack) {
        setCallBack(callBack);
        this.order = order;
        if (!isStart) {
            return;
        }
        long currentAccessTokenTime = System.currentTimeMillis() - accessTokenTime;
        if (currentAccessTokenTime > expiresTime * 1000) {
            // Clearing isStart makes the repeat call to pay, made after the refresh, run the full
            // setup again and load the saved token.
            isStart = false;
            refreshTokenAPI();
        } else {
            paySingle(token, openId, order, PAY_TYPE_ALL);
        }

    }

    /**
     * 查询订单
     *
     * @param outTradeNo
     * @param callBack
     */
    public void queryOrders(String outTradeNo, PaySdkCallBack callBack) {
        setCallBack(callBack);
        if (!isStart) {
            return;
        }
        // The token argument is always "", so the check below fails only when outTradeNo is empty
        // as well, for example outTradeNo "" gives "13003".
        queryOrders("", outTradeNo);
    }

    public void queryOrders(String outTradeNo, QueryOrderCallback callBack) {
        setCallBack(callBack);
        if (!isStart) {
            return;
        }
        queryOrders("", outTradeNo);
    }

    /**
     * 查询订单状态
     *
     * @param token
     * @param outTradeNo
     */
    private void queryOrders(String token, String outTradeNo) {

        if (!mIsVerify) {
            if (callBack != null)
                callBack.callback("11004", PayClient.getMessage("11004"));
            return;
        }
        if (TextUtils.isEmpty(token)
                && TextUtils.isEmpty(outTradeNo)) {
            if (callBack != null)
                callBack.callback("13003", PayClient.getMessage("13003"));
            return;
        }
        if (showValidationUI)
            showLoading(true);
        PayClient.getInstance(mContext).queryOrder(token, outTradeNo);
    }

    /**
     * 查询订单回调
     *
     * @param errorCode
     * @param result
     */
    void onQueryOrderCallback(String errorCode, String result) {
        if (showValidationUI)
            showLoading(false);
        if (callBack != null) {
            callBack.callback(errorCode, TextUtils.isEmpty(result) ? PayClient.getMessage(errorCode)
                    : result);
            if (callBack instanceof QueryOrderCallback) {
                ((QueryOrderCallback) callBack).queryCallback(errorCode,
                        QueryOrder.build(result));
            }
        }
    }

    /**
     * 显示支付对话框
     *
     * @param isShow
     * @return
     */
    public PicoPay setShowUI(boolean isShow) {
        showValidationUI = isShow;
        mLoadingBar = new LoadingDialog(mContext);
        return this;
    }

    public PicoPay setAutoPay() {
        isAuto = true;
        return this;
    }

    /**
     * Creates the dialog on first show if setShowUI never ran; hiding does nothing when no dialog
     * exists or it is not showing.
     */
    private void showLoading(boolean isShow) {
        if (isShow) {
            if (mLoadingBar == null) {
                mLoadingBar = new LoadingDialog(mContext);
            }
            mLoadingBar.show();
        } else {
            if (mLoadingBar != null && mLoadingBar.isShowing()) {
                mLoadingBar.dismiss();
            }
        }
    }

    /**
     * A secret set here before the first pay or queryOrders is used in place of the one
     * merchantVerification would read through Utility.getAppKey.
     */
    public void setAppPayKey(Context context, String appSecret) {
        this.mAppSecret = appSecret;
    }

    public interface ValidationCallBack {
        void onValidated(boolean isPass);
    }

    /**
     * Package-private; holds the callback created in payOrder when the validation UI is on, and
     * null until then.
     */
    ValidationCallBack getInnerCallBack() {
        return innerCallBack;
    }


    public boolean getType() {
        return true;
    }

    /**
     * Holds the prepay id only after an auto-mode "13005" result; otherwise it is the initial "".
     */
    public String getPrepayId() {
        return prepayId;
    }

    public String getAppSecret() {
        return mAppSecret;
    }

}
