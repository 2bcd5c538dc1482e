/*
 * Receives a payment result, an error text, or word that the payment view closed.
 */
package com568e.portal568play.sdk;

public interface PaymentCallback {
	void onPaymentSuccess(PaymentResult result);
	void onPaymentError(String message);
	void onClosePaymentView();
}
