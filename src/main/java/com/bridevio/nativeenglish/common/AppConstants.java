/*
 * Holds static vectors that the parsers overwrite and other code reads; each stays null until
 * something assigns it, and each parser that writes here replaces the whole vector rather than
 * appending to it.
 */
package com.bridevio.nativeenglish.common;

import com.bridevio.nativeenglish.objects.FreePodcastDataObjects;
import com.bridevio.nativeenglish.objects.SignInDataObjects;
import com.bridevio.nativeenglish.objects.UNameListDataObjects;
import com.bridevio.nativeenglish.objects.VipPodcastDataObjects;

import java.util.Vector;

public class AppConstants {
	public static Vector<String> vecStrResultSignUP;
	public static Vector<FreePodcastDataObjects> vecFreePod;
	public static Vector<VipPodcastDataObjects> vecVipPod;
	public static Vector<SignInDataObjects> vecStrResultSignIN;

	public static Vector<UNameListDataObjects> vecStrUNameList;
	 
	
	
}
