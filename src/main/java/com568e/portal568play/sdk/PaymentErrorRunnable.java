/*
 * Turns the stored string resource id into text only when run, then hands it to the payment
 * callback's onPaymentError.
 */
package com568e.portal568play.sdk;

import android.content.Context;

class PaymentErrorRunnable extends SDKRunnable {
	private int stringId;

	public PaymentErrorRunnable(Context context, int stringId) {
		super(context);
		this.stringId = stringId;
	}

	@Override
	public void run() {
		String error = getContext().getString(stringId);
		SDK568Play.paymentCb.onPaymentError(error);
	}
}
