/*
 * Pairs a member ID with a username, as UserIdParser fills them.
 */
package com.bridevio.nativeenglish.objects;

public class UNameListDataObjects {
	public String strUId;
	public String strUName;
	 
}
