/*
 * In-app product entry with a product id, a Vietnamese and an English title, a display amount text
 * and an integer amount. getTitle picks a title from the current LanguageUtils language.
 * equalsAmount matches items by the integer amount only.
 */
package com568e.portal568play.sdk;

import android.content.Context;

class InAppItem {
    private String productId;
    private String titleVi;
    private String titleEn;
    private String amountText;
    private int amount;

    public InAppItem(String productId, String titleVi, String titleEn, String amountText, int amount) {
        this.productId = productId;
        this.titleVi = titleVi;
        this.titleEn = titleEn;
        this.amountText = amountText;
        this.amount = amount;
    }

    public String getProductId() {
        return productId;
    }

    public String getTitle(Context context) {
        // English is returned only when the current language equals "en". Any other language gets
        // titleVi.
        if (LanguageUtils.getInstance(context).isEqualLang(Constants.LANG_EN)) {
            return this.titleEn;
        }

        return this.titleVi;
    }

    public String getAmountText() {
        return amountText;
    }

    /**
     * Exact integer comparison. amountText is not consulted, so two items with different display
     * text but the same amount both match.
     */
    public boolean equalsAmount(int amount) {
        if (this.amount == amount) {
            return true;
        }

        return false;
    }
}
