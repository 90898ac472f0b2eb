/*
 * Callback that reports only whether a time request succeeded; it carries no time value.
 */
package com.cyvarel.loginpaysdk.utils;

public interface NtpCallback {
    void onResult(boolean isSuccess);
}
