/*
 * Relays payment events to SDK568Play.paymentCb by posting them through a new SDKHandler, and logs
 * and drops each event when no callback is registered. Success carries a PaymentResult. An error
 * carries a string resource id, which becomes text only when the posted task runs.
 */
package com568e.portal568play.sdk;

import android.content.Context;

class PaymentCallbackUtils {
	public static void onPaymentSuccess(Context context, PaymentResult result) {
		if(SDK568Play.paymentCb != null) {
			LogUtil.getInstance().log("[PaymentCallbackUtils] onPaymentSuccess: paymentCb not null");
			new SDKHandler().post(new PaymentSuccessRunnable(context, result));
		} else {
			LogUtil.getInstance().log("[PaymentCallbackUtils] onPaymentSuccess: paymentCb null");
		}
	}
	
	/**
	 * resource is an Android string resource id, and PaymentErrorRunnable turns it into text with
	 * the context passed here.
	 */
	public static void onPaymentError(Context context, int resource) {
		if(SDK568Play.paymentCb != null) {
			LogUtil.getInstance().log("[PaymentCallbackUtils] onPaymentError: paymentCb not null");
			new SDKHandler().post(new PaymentErrorRunnable(context, resource));
		} else {
			LogUtil.getInstance().log("[PaymentCallbackUtils] onPaymentError: paymentCb null");
		}
	}
	
	public static void onClosePaymentView() {
		if(SDK568Play.paymentCb != null) {
			LogUtil.getInstance().log("[PaymentCallbackUtils] onClosePaymentView: paymentCb not null");
			new SDKHandler().post(new Runnable() {
				@Override
				public void run() {
					SDK568Play.paymentCb.onClosePaymentView();
				}
			});
		} else {
			LogUtil.getInstance().log("[PaymentCallbackUtils] onClosePaymentView: paymentCb null");
		}
	}
}
