/*
 * Adds a query result with an order to PaySdkCallBack's code and message.
 */
package com.cyvarel.loginpaysdk.pay;

import com.cyvarel.loginpaysdk.pay.model.QueryOrder;

public interface QueryOrderCallback extends PaySdkCallBack {
    /**
     * order is null when the query found no order.
     */
    void queryCallback(String code, QueryOrder order);
}
