/*
 * Receives a payment result as a code and a message string.
 */
package com.cyvarel.loginpaysdk.pay;

public interface PaySdkCallBack {
    void callback(String code, String msg);
}
