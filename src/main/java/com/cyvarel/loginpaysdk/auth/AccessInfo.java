/*
 * Holds one sign-in's tokens as immutable values, built directly or from a JSON token answer
 * through Utility.decodeJson.
 */
package com.cyvarel.loginpaysdk.auth;

import android.os.Bundle;
import android.text.TextUtils;

import com.cyvarel.loginpaysdk.utils.Utility;

/**
 * A signed-in user's tokens. expiresTime is in seconds, accessTime in milliseconds.
 */
public class AccessInfo {

    private final String openId;
    private final String accessToken;
    private final String refreshToken;
    private final long expiresTime;
    private final long accessTime;

    public AccessInfo(String openId, String accessToken, String refreshToken, long expiresTime, long accessTime) {
        this.openId = openId;
        this.accessToken = accessToken;
        this.refreshToken = refreshToken;
        this.expiresTime = expiresTime;
        this.accessTime = accessTime;
    }

    /**
     * 解析登录或刷新令牌的应答，获取时间为当前时间；错误应答得到无效的会话
     */
    public static AccessInfo parseAccessToken(String answer) {
        Bundle bundle = Utility.decodeJson(answer);
        if (bundle == null) {
            // An answer that decodeJson cannot turn into a bundle still gives an object, with
            // every field at its default.
            bundle = new Bundle();
        }
        // expires_in arrives as a string: "7200" gives 7200, a missing or empty value gives 0, and
        // text that is not a whole number makes Long.parseLong throw.
        String expiresIn = bundle.getString("expires_in", "");
        return new AccessInfo(bundle.getString("open_id", ""), bundle.getString("access_token", ""),
                bundle.getString("refresh_token", ""),
                TextUtils.isEmpty(expiresIn) ? 0 : Long.parseLong(expiresIn), System.currentTimeMillis());
    }

    public String getOpenId() {
        return openId;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public long getExpiresTime() {
        return expiresTime;
    }

    public long getAccessTIme() {
        return accessTime;
    }

    /**
     * Only the access token decides validity; expiresTime and accessTime are not compared here.
     */
    public boolean isSessionValid() {
        return !TextUtils.isEmpty(accessToken);
    }
}
