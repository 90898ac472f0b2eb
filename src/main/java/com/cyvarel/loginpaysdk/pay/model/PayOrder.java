/*
 * A mutable holder for one payment request; PayClient.payOrder sends each field as a form value.
 */
package com.cyvarel.loginpaysdk.pay.model;

/**
 * 订单：商户订单号、商品描述、金额、币种、商家码
 */
public class PayOrder {

    private String outTradeNo;
    private String subject;
    /**
     * The amount as an int, sent as total_fee; 0 unless set.
     */
    private int totalFree;
    private String feeType;
    private String payCode;
    /**
     * String fields stay null until set, and HttpRequest drops null values, so an unset field is
     * simply not sent.
     */
    private String openId;

    public String getOutTradeNo() {
        return outTradeNo;
    }

    public void setOutTradeNo(String outTradeNo) {
        this.outTradeNo = outTradeNo;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public int getTotalFree() {
        return totalFree;
    }

    public void setTotalFree(int totalFree) {
        this.totalFree = totalFree;
    }

    public String getFeeType() {
        return feeType;
    }

    public void setFeeType(String feeType) {
        this.feeType = feeType;
    }

    public String getPayCode() {
        return payCode;
    }

    public void setPayCode(String payCode) {
        this.payCode = payCode;
    }

    public String getOpenId() {
        return openId;
    }

    public void setOpenId(String openId) {
        this.openId = openId;
    }

    @Override
    public String toString() {
        // Prints every field, with unset ones as null.
        return "PayOrder{outTradeNo=" + outTradeNo + ", subject=" + subject + ", totalFree=" + totalFree
                + ", feeType=" + feeType + ", payCode=" + payCode + ", openId=" + openId + "}";
    }
}
