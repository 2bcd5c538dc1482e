package com568e.portal568play.sdk;

/**
 * Process-wide pending payment: what the game asked for, kept while the SDK's screens run, and
 * whether a login or update form must hand on to the payment when it ends.
 */
class PaymentData {
    private static PaymentData instance = null;

    private String serverId;
    private String characterId;
    private int amount;
    private String customData;
    private boolean continuePayment;

    public static PaymentData getInstance() {
        if (instance == null) {
            instance = new PaymentData();
        }
        return instance;
    }

    public void reset() {
        serverId = null;
        characterId = null;
        amount = 0;
        customData = null;
        continuePayment = false;
    }

    public String getServerId() {
        return serverId;
    }

    public void setServerId(String serverId) {
        this.serverId = serverId;
    }

    public String getCharacterId() {
        return characterId;
    }

    public void setCharacterId(String characterId) {
        this.characterId = characterId;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public String getCustomData() {
        return customData;
    }

    public void setCustomData(String customData) {
        this.customData = customData;
    }

    public boolean isContinuePayment() {
        return continuePayment;
    }

    public void setContinuePayment(boolean continuePayment) {
        this.continuePayment = continuePayment;
    }
}
