/*
 * Session and result strings; with no initializers both start null.
 */
package com.bridevio.nativeenglish.objects;

public class SignOutDataObject {

	public String strSession;
	public String strResult;
}
