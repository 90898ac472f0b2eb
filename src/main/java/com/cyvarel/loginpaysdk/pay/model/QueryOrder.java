/*
 * Reads the order fields out of a query answer's JSON data.
 */
package com.cyvarel.loginpaysdk.pay.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An order as the order query reports it.
 */
public class QueryOrder {

    private String outTradeNo;
    private String subject;
    private int totalFee;
    private boolean paid;

    /**
     * Parses the query answer's data; null when there is none.
     */
    public static QueryOrder build(String data) {
        // Only text that is not a JSON object gives null; {} gives an order with empty strings, 0
        // and false.
        try {
            JSONObject json = new JSONObject(data);
            QueryOrder order = new QueryOrder();
            order.outTradeNo = json.optString("out_trade_no");
            order.subject = json.optString("subject");
            // optInt also converts a numeric string, so a total_fee of "300" reads as 300.
            order.totalFee = json.optInt("total_fee");
            order.paid = json.optBoolean("paid");
            return order;
        }
        catch (JSONException e) {
            return null;
        }
    }

    public String getOutTradeNo() {
        return outTradeNo;
    }

    public boolean isPaid() {
        return paid;
    }

    @Override
    public String toString() {
        return "QueryOrder{outTradeNo=" + outTradeNo + ", subject=" + subject + ", totalFee=" + totalFee
                + ", paid=" + paid + "}";
    }
}
