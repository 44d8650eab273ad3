/*
 * Stand-in for the store's in-app billing, which can't be had here (see README): an activity's
 * listener for billing answers, each run on the Handler that the activity gives.
 */
package com.bridevio.nativeenglish.in_app_billing;

import android.app.Activity;
import android.os.Handler;

public abstract class PurchaseObserver {

	private final Handler mHandler;

	public PurchaseObserver(Activity activity, Handler handler) {
		mHandler = handler;
	}

	public abstract void onBillingSupported(boolean supported);

	public abstract void onPurchaseStateChange(Consts.PurchaseState purchaseState, String signedData, String signature);

	public abstract void onRequestPurchaseResponse(BillingService.RequestPurchase request, Consts.ResponseCode responseCode);

	public abstract void onRestoreTransactionsResponse(BillingService.RestoreTransactions request, Consts.ResponseCode responseCode);

	void post(Runnable answer) {
		mHandler.post(answer);
	}
}
