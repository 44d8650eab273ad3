/*
 * Sign-in reply holder; Result and Session start empty, not null.
 */
package com.bridevio.nativeenglish.objects;

public class SignInDataObjects {
	public String Result = "";
	public String Session = "";
}
