package com568e.portal568play.sdk;

/**
 * A finished payment as the portal confirmed it, handed to the game's PaymentCallback.
 */
public class PaymentResult {
    private int amount;
    private String orderId;
    private String userId;

    public int getAmount() {
        return amount;
    }

    void setAmount(int amount) {
        this.amount = amount;
    }

    public String getOrderId() {
        return orderId;
    }

    void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public String getUserId() {
        return userId;
    }

    void setUserId(String userId) {
        this.userId = userId;
    }
}
