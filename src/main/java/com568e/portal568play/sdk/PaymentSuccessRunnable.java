/*
 * Logs the order id, user id and amount of a finished payment, then passes the same PaymentResult
 * on to the game's payment callback.
 */
package com568e.portal568play.sdk;

import android.content.Context;

import java.util.Locale;

class PaymentSuccessRunnable extends SDKRunnable {
	private PaymentResult result;
	
	public PaymentSuccessRunnable(Context context, PaymentResult result) {
		super(context);
		this.result = result;
	}

	@Override
	public void run() {
		// The %d placeholder needs getAmount to return an integer type, or String.format throws.
		String log = "[PaymentSuccessRunnable] orderId=%s; userId=%s; amount=%d";
		log = String.format(Locale.getDefault(), log, result.getOrderId(), result.getUserId(), result.getAmount());
		LogUtil.getInstance().log(log);
		SDK568Play.paymentCb.onPaymentSuccess(result);
	}
}
