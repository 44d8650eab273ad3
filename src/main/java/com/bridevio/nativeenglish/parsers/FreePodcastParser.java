/*
 * Fetches the free-podcast list as a JSON array and, through FreePodcastBL, stores every entry
 * whose three-character ID is not stored yet. All the work runs in the constructor: fetch, read
 * the stored rows, then compare and insert. isloggedin chooses the request kind (0 is a URL fetch,
 * 1 is a POST of nameValuePairs) and also the stored set that is read and written.
 */
package com.bridevio.nativeenglish.parsers;

import android.content.Context;
import android.text.Html;
import android.util.Log;

import com.bridevio.nativeenglish.businessLayer.FreePodcastBL;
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

public class FreePodcastParser {

	Context mContext;
	FreePodcastBL bl;
	JSONArray freePodcast;
	public HttpResponse jsonResponse;
	Vector<FreePodcastDataObjects> vecFreePodcastLocal;

	public FreePodcastParser(Context context, String strUrl, int isloggedin,
			List<NameValuePair> nameValuePairs) {
		mContext = context;
		bl = new FreePodcastBL();
		if (isloggedin == 0) {
			freePodcast = JSONfunctions.getJSONfromURLWithoutName(strUrl);
		} else if (isloggedin == 1) {
			// Kept in the public jsonResponse field; it stays null when isloggedin is 0.
			jsonResponse = Posturl.postData(strUrl, nameValuePairs);
			freePodcast = JSONfunctions
					.getJSONfromResponseWithoutName(jsonResponse);
		}
		// Read once before the loop and never refreshed, so entries inserted during this run are
		// not compared against.
		vecFreePodcastLocal = bl.selectFreePodcastData(mContext, isloggedin);
		Log.e("vecFreePodcastLocal.size()", vecFreePodcastLocal.size() + "");
		Log.e("freePodcast.length()", freePodcast.length() + "");
		try {
			// Each remote entry is matched against the stored ones, whatever the counts.
			if (vecFreePodcastLocal.size() > 0 && vecFreePodcastLocal != null) {
				for (int i = 0; i < freePodcast.length(); i++) {
					JSONObject e = freePodcast.getJSONObject(i);

					// The ID is the first three characters of Title, so "012 Greetings" gives
					// "012"; a title shorter than three characters makes substring throw.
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
					// isExist ends true only when the whole stored list was scanned without a
					// case-insensitive ID match.
					if (isExist == true) {

						bl.insertInToFreePodcast(mContext, strId,
								e.getString("Title"), e.getString("URL"), Html
										.fromHtml(e.getString("Content"))
										.toString().replace("'", ""), 0,
								isloggedin);
						isExist = false;
					}

				}
			} else if (vecFreePodcastLocal.size() == 0) {
				for (int i = 0; i < freePodcast.length(); i++) {
					JSONObject e = freePodcast.getJSONObject(i);
					String strId = e.getString("Title").substring(0, 3);
					bl.insertInToFreePodcast(mContext, strId,
							e.getString("Title"), e.getString("URL"), Html
									.fromHtml(e.getString("Content")).toString()
									.replace("'", ""), 0, isloggedin);
				}
			}
		} catch (JSONException e) {
			// A JSONException stops the loop; entries inserted before it stay stored.
			Log.e("log_tag", "Error parsing data " + e.toString());
		}

	}

}
