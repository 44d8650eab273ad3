/*
 * Posts nameValuePairs to the VIP podcast URL, parses the reply as a JSON array, and through
 * VipPodcastBL stores each entry whose three-character ID is not already stored. Everything runs
 * in the constructor and there is no login flag, so the request is always a POST. Each insert
 * carries the audio URL, the EPUB URL, the image link, and the content reduced from HTML to plain
 * text with apostrophes removed.
 */
package com.bridevio.nativeenglish.parsers;

import android.content.Context;
import android.text.Html;
import android.util.Log;

import com.bridevio.nativeenglish.businessLayer.VipPodcastBL;
import com.bridevio.nativeenglish.common.Posturl;
import com.bridevio.nativeenglish.objects.VipPodcastDataObjects;
import com.bridevio.nativeenglish.utils.JSONfunctions;

import java.util.List;
import java.util.Vector;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VipPodcastParser {

	Context mContext;
	VipPodcastBL bl;
	public HttpResponse jsonResponse;
	Vector<VipPodcastDataObjects> vecVipPodcastLocal;

	public VipPodcastParser(Context context, String strUrl,
			List<NameValuePair> nameValuePairs) {
		mContext = context;
		bl = new VipPodcastBL();
		jsonResponse = Posturl.postData(strUrl, nameValuePairs);
		JSONArray vipPodcast = JSONfunctions
				.getJSONfromResponseWithoutName(jsonResponse);
		// A snapshot of the stored rows, taken once; rows inserted in the loop are not added to
		// it.
		vecVipPodcastLocal = bl.selectVipPodcastData(mContext);
		Log.e("vecFreePodcastLocal.size()", vecVipPodcastLocal.size() + "");
		Log.e("freePodcast.length()", vipPodcast.length() + "");
		try {
			// Each remote entry is matched against the stored ones, whatever the counts.
			if (vecVipPodcastLocal.size() > 0 && vecVipPodcastLocal != null) {
				for (int i = 0; i < vipPodcast.length(); i++) {
					JSONObject e = vipPodcast.getJSONObject(i);
					// A Title of "012 Lesson" yields the ID "012", compared ignoring case; a title
					// under three characters makes substring throw.
					String strId = e.getString("Title").substring(0, 3);
					boolean isExist = false;
					for (int j = 0; j < vecVipPodcastLocal.size(); j++) {
						if (vecVipPodcastLocal.get(j).strVipPodcastID
								.equalsIgnoreCase(strId)) {
							Log.e("If", vipPodcast.length() + "");
							isExist = false;
							break;
						} else {
							isExist = true;
						}
					}
					// True only if the full scan found no match; an empty list would leave it
					// false, so that case has its own branch.
					if (isExist == true) {
						// A missing EPUBURL or VIPIMAGES key throws JSONException, which ends the
						// loop and keeps the earlier inserts.
						bl.insertInToVipPodcast(mContext, strId,
								e.getString("Title"), e.getString("URL"),
								e.getString("EPUBURL"), Html
										.fromHtml(e.getString("Content"))
										.toString().replace("'", ""), 0,
								e.getString("VIPIMAGES"));
						isExist = false;
					}
				}
			} else if (vecVipPodcastLocal.size() == 0) {
				for (int i = 0; i < vipPodcast.length(); i++) {
					JSONObject e = vipPodcast.getJSONObject(i);
					String strId = e.getString("Title").substring(0, 3);
					bl.insertInToVipPodcast(mContext, strId,
							e.getString("Title"), e.getString("URL"),
							e.getString("EPUBURL"), Html
									.fromHtml(e.getString("Content")).toString()
									.replace("'", ""), 0,
							e.getString("VIPIMAGES"));
				}
			}
		} catch (JSONException e) {
			Log.e("log_tag", "Error parsing data " + e.toString());
		}
	}
}
