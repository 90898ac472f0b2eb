/*
 * Builds a refresh-token form, posts it to refreshUrl through HttpRequest, and screens the answer
 * before passing it to the caller's listener.
 */
package com.cyvarel.loginpaysdk.openapi;

import android.content.Context;
import android.os.Bundle;

import com.cyvarel.loginpaysdk.exception.PicoException;
import com.cyvarel.loginpaysdk.net.HttpRequest;
import com.cyvarel.loginpaysdk.net.RequestListener;
import com.cyvarel.loginpaysdk.utils.Utility;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Asks the sign-in service for new tokens with a refresh token.
 */
public class RefreshTokenApi {

    // The sign-in service's token address; the host app sets it.
    public static String refreshUrl = "";

    private RefreshTokenApi() {
    }

    /**
     * The context is unused; every call makes a new, stateless instance.
     */
    public static RefreshTokenApi create(Context context) {
        return new RefreshTokenApi();
    }

    /**
     * onComplete gets the service's answer when it carries new tokens; a refusal or a network
     * failure reaches onException.
     */
    public void refreshToken(String appId, String refreshToken, final RequestListener listener) {
        Map<String, Object> params = new LinkedHashMap<String, Object>();
        params.put("app_id", appId);
        params.put("grant_type", "refresh_token");
        params.put("refresh_token", refreshToken);
        // refreshUrl is read at call time; with the empty default the post fails as a malformed
        // URL and reaches onException.
        HttpRequest.post(refreshUrl, params, new RequestListener() {
            @Override
            public void onComplete(String response) {
                Bundle bundle = Utility.decodeJson(response);
                // Only an answer without a ret_code key counts as new tokens. One that has it,
                // whatever its value, is refused with its ret_code and ret_msg, and an undecodable
                // answer is refused with bad answer.
                if (bundle == null || bundle.containsKey("ret_code")) {
                    listener.onException(new PicoException(bundle == null ? "bad answer"
                            : bundle.getString("ret_code") + " " + bundle.getString("ret_msg")));
                }
                else {
                    // The raw answer text is passed on, not the decoded bundle.
                    listener.onComplete(response);
                }
            }

            @Override
            public void onException(PicoException e) {
                listener.onException(e);
            }
        });
    }
}
