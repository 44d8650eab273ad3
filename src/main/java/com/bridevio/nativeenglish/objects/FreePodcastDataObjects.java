/*
 * One stored free-podcast row with its download state; isDownloaded starts at 0 and isDownloading
 * at false.
 */
package com.bridevio.nativeenglish.objects;

public class FreePodcastDataObjects {
	public int _ID;
	public String strFreePodcastID;
	public String strTitle;
	public String strUrl;
	public String strContent;
	public String strFileName;
	public String strGetFileName;
	public int progress;
	public int isDownloaded=0;
	public boolean isDownloading=false;
	
}
