/*
 * Stand-in for the store's in-app billing, which can't be had here (see README): the constants
 * that the activities read.
 */
package com.bridevio.nativeenglish.in_app_billing;

public class Consts {

	public enum PurchaseState {
		PURCHASED, CANCELED, REFUNDED
	}

	public enum ResponseCode {
		RESULT_OK, RESULT_USER_CANCELED
	}
}
