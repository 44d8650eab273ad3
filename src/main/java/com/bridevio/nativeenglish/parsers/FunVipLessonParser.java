/*
 * Runs the same fetch, compare and insert sync as the free-podcast parser, but against
 * FunVipLessonBL storage, and reuses FreePodcastDataObjects for the stored rows. The constructor
 * does all the work: it fetches the JSON array (a URL fetch when isloggedin is 0, a POST of
 * nameValuePairs when it is 1), reads the stored rows, then inserts each entry whose
 * three-character ID is missing.
 */
package com.bridevio.nativeenglish.parsers;

import android.content.Context;
import android.text.Html;
import android.util.Log;

import com.bridevio.nativeenglish.businessLayer.FunVipLessonBL;
import com.bridevio.nativeenglish.common.Posturl;
import com.bridevio.nativeenglish.objects.FreePodcastDataObjects;
import com.bridevio.nativeenglish.utils.JSONfunctions;

import java.util.List;
import java.util.Vector;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FunVipLessonParser {

	Context mContext;
	FunVipLessonBL bl;
	JSONArray freePodcast;
	public HttpResponse jsonResponse;
	Vector<FreePodcastDataObjects> vecFreePodcastLocal;

	public FunVipLessonParser(Context context, String strUrl, int isloggedin,
			List<NameValuePair> nameValuePairs) {
		mContext = context;
		bl = new FunVipLessonBL();
		if (isloggedin == 0) {
			freePodcast = JSONfunctions.getJSONfromURLWithoutName(strUrl);
		} else if (isloggedin == 1) {
			jsonResponse = Posturl.postData(strUrl, nameValuePairs);
			freePodcast = JSONfunctions
					.getJSONfromResponseWithoutName(jsonResponse);
		}
		// Unlike the free-podcast sync, neither this read nor the inserts take isloggedin, so the
		// login flag only affects the request here.
		vecFreePodcastLocal = bl.selectFunVipPodcastData(mContext);
		Log.e("vecFreePodcastLocal.size()", vecFreePodcastLocal.size() + "");
		Log.e("freePodcast.length()", freePodcast.length() + "");
		try {
			// Each remote entry is matched against the stored ones, whatever the counts.
			if (vecFreePodcastLocal.size() > 0 && vecFreePodcastLocal != null) {
				for (int i = 0; i < freePodcast.length(); i++) {
					JSONObject e = freePodcast.getJSONObject(i);

					// A Title of "012 Greetings" gives the ID "012"; a title under three
					// characters makes substring throw.
					String strId = e.getString("Title").substring(0, 3);
					boolean isExist = false;
					for (int j = 0; j < vecFreePodcastLocal.size(); j++) {

						if (vecFreePodcastLocal.get(j).strFreePodcastID
								.equalsIgnoreCase(strId)) {

							Log.e("If", freePodcast.length() + "");

							isExist = false;
							break;
						} else {
							isExist = true;
						}
					}
					// Reaches true only after every stored row was compared and none matched; an
					// empty list never enters the inner loop, which is why the empty case has its
					// own branch below.
					if (isExist == true) {

						bl.insertInToFunVipPodcast(mContext, strId,
								e.getString("Title"), e.getString("URL"), Html
										.fromHtml(e.getString("Content"))
										.toString().replace("'", ""), 0);
						isExist = false;
					}

				}
			} else if (vecFreePodcastLocal.size() == 0) {
				for (int i = 0; i < freePodcast.length(); i++) {
					JSONObject e = freePodcast.getJSONObject(i);
					String strId = e.getString("Title").substring(0, 3);
					// With nothing stored, every remote entry is inserted, with markup stripped
					// from Content and apostrophes removed.
					bl.insertInToFunVipPodcast(mContext, strId,
							e.getString("Title"), e.getString("URL"), Html
									.fromHtml(e.getString("Content")).toString()
									.replace("'", ""), 0);
				}
			}
		} catch (JSONException e) {
			Log.e("log_tag", "Error parsing data " + e.toString());
		}

	}

}
