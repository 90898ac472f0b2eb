/*
 * Stores a signed-in session's open id, tokens, expiry and access time in a private
 * SharedPreferences file and rebuilds an AccessInfo from them on read. writeAccessToken and
 * readAccessToken share the same keys. The refresh token's age is kept apart from these:
 * saveRefreshTokenTime must be called on its own, and isOverTime4RefreshToken measures from that
 * saved moment.
 */
package com.cyvarel.loginpaysdk.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.cyvarel.loginpaysdk.auth.AccessInfo;

/**
 * Keeps the signed-in user's tokens in SharedPreferences.
 */
public class PicoAccessTokenKeeper {

    private static final String PREFERENCES_NAME = "pico_access_token";
    private static final String KEY_OPEN_ID = "open_id";
    private static final String KEY_ACCESS_TOKEN = "access_token";
    private static final String KEY_REFRESH_TOKEN = "refresh_token";
    private static final String KEY_EXPIRES_IN = "expires_in";
    private static final String KEY_ACCESS_TIME = "access_time";
    private static final String KEY_REFRESH_TOKEN_TIME = "refresh_token_time";
    // 刷新令牌自获取起 30 天内有效
    private static final long REFRESH_TOKEN_LIFETIME = 30L * 24 * 60 * 60 * 1000;

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public static void writeAccessToken(Context context, AccessInfo info) {
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // an immediate readAccessToken sees the new values.
        preferences(context).edit()
                .putString(KEY_OPEN_ID, info.getOpenId())
                .putString(KEY_ACCESS_TOKEN, info.getAccessToken())
                .putString(KEY_REFRESH_TOKEN, info.getRefreshToken())
                .putLong(KEY_EXPIRES_IN, info.getExpiresTime())
                .putLong(KEY_ACCESS_TIME, info.getAccessTIme())
                .apply();
    }

    /**
     * Never null: with nothing stored, the session is not valid.
     */
    public static AccessInfo readAccessToken(Context context) {
        SharedPreferences preferences = preferences(context);
        return new AccessInfo(preferences.getString(KEY_OPEN_ID, ""),
                preferences.getString(KEY_ACCESS_TOKEN, ""),
                preferences.getString(KEY_REFRESH_TOKEN, ""),
                preferences.getLong(KEY_EXPIRES_IN, 0),
                preferences.getLong(KEY_ACCESS_TIME, 0));
    }

    public static void saveRefreshTokenTime(Context context) {
        preferences(context).edit().putLong(KEY_REFRESH_TOKEN_TIME, System.currentTimeMillis()).apply();
    }

    public static boolean isOverTime4RefreshToken(Context context) {
        long savedTime = preferences(context).getLong(KEY_REFRESH_TOKEN_TIME, 0);
        // With no saved time, savedTime is 0, so the difference is the whole current time and the
        // result is true.
        return System.currentTimeMillis() - savedTime > REFRESH_TOKEN_LIFETIME;
    }
}
