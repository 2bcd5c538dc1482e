package com568e.portal568play.sdk;

/**
 * A card type the portal accepts for top-up: its id and display text.
 */
class CardItem {
    private String cardId;
    private String cardText;

    public CardItem(String cardId, String cardText) {
        this.cardId = cardId;
        this.cardText = cardText;
    }

    public String getCardId() {
        return cardId;
    }

    public String getCardText() {
        return cardText;
    }
}
