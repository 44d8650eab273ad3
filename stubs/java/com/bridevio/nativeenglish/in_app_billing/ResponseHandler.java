/*
 * Stand-in for the store's in-app billing, which can't be had here (see README): hands the
 * billing answers to the one registered observer, on its Handler. Answers with no observer
 * registered are dropped.
 */
package com.bridevio.nativeenglish.in_app_billing;

public class ResponseHandler {

	private static PurchaseObserver sPurchaseObserver;

	public static synchronized void register(PurchaseObserver observer) {
		sPurchaseObserver = observer;
	}

	public static synchronized void unregister(PurchaseObserver observer) {
		if (sPurchaseObserver == observer) {
			sPurchaseObserver = null;
		}
	}

	static synchronized void billingSupported(final boolean supported) {
		final PurchaseObserver observer = sPurchaseObserver;
		if (observer != null) {
			observer.post(new Runnable() {
				public void run() {
					observer.onBillingSupported(supported);
				}
			});
		}
	}

	static synchronized void purchaseAnswered(final BillingService.RequestPurchase request, final boolean paid) {
		final PurchaseObserver observer = sPurchaseObserver;
		if (observer != null) {
			observer.post(new Runnable() {
				public void run() {
					observer.onRequestPurchaseResponse(request,
							paid ? Consts.ResponseCode.RESULT_OK : Consts.ResponseCode.RESULT_USER_CANCELED);
					observer.onPurchaseStateChange(
							paid ? Consts.PurchaseState.PURCHASED : Consts.PurchaseState.CANCELED, null, null);
				}
			});
		}
	}
}
