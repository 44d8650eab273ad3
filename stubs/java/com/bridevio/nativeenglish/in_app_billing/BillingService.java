/*
 * Stand-in for the store's in-app billing, which can't be had here (see README). Billing is
 * supported, and every purchase answers unpaid (the user cancelled) unless a test's own call to
 * setNextPurchasePaid pays the next one. Nothing else pays.
 */
package com.bridevio.nativeenglish.in_app_billing;

import android.content.Context;

public class BillingService {

	private static boolean sNextPurchasePaid = false;
	private Context mContext;

	/**
	 * For tests only: the next purchase answers PURCHASED.
	 */
	public static synchronized void setNextPurchasePaid(boolean paid) {
		sNextPurchasePaid = paid;
	}

	public void setContext(Context context) {
		mContext = context;
	}

	public boolean checkBillingSupported() {
		ResponseHandler.billingSupported(true);
		return true;
	}

	public boolean requestPurchase(String productId, String developerPayload) {
		boolean paid;
		synchronized (BillingService.class) {
			paid = sNextPurchasePaid;
			sNextPurchasePaid = false;
		}
		ResponseHandler.purchaseAnswered(new RequestPurchase(productId, developerPayload), paid);
		return true;
	}

	public void unbind() {
		mContext = null;
	}

	public static class RequestPurchase {
		public final String mProductId;
		public final String mDeveloperPayload;

		public RequestPurchase(String productId, String developerPayload) {
			mProductId = productId;
			mDeveloperPayload = developerPayload;
		}
	}

	public static class RestoreTransactions {
	}
}
