/*
 * One stored VIP podcast row: audio and EPUB URLs, file names, an image link, and a download state
 * that starts at 0 and false.
 */
package com.bridevio.nativeenglish.objects;

public class VipPodcastDataObjects {
	public int _ID;
	public String strVipPodcastID;
	public String strVipTitle;
	public String strVipPodUrl;
	public String strVipEpubUrl;
	public String strVipContent;
	public String strVipFileName;
	public String strVipEpubFileName;
	public String strImageLink;
	public String strGetVipFileName;
	public String strGetVipEpubFileName;
	public int vipProgress;
	public int isVipDownloaded = 0;
	public boolean isVipDownloading = false;
}
