/*
 * Fetches the member list from a URL and turns each object's Memberid and MemberUsername into a
 * UNameListDataObjects entry in AppConstants.vecStrUNameList.
 */
package com.bridevio.nativeenglish.parsers;

import android.content.Context;
import android.util.Log;

import com.bridevio.nativeenglish.common.AppConstants;
import com.bridevio.nativeenglish.objects.UNameListDataObjects;
import com.bridevio.nativeenglish.utils.JSONfunctions;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserIdParser {

	Context mContext;
	UNameListDataObjects unameListDo;

	public UserIdParser(Context context, String strUrl) {

		// Replaced before the fetch, so a failed parse still leaves an empty list, and a malformed
		// entry keeps the entries added before it.
		AppConstants.vecStrUNameList = new Vector<UNameListDataObjects>();

		mContext = context;
		JSONArray UNameArr = JSONfunctions.getJSONfromURLWithoutName(strUrl);

		try {

			for (int i = 0; i < UNameArr.length(); i++) {

				unameListDo = new UNameListDataObjects();
				JSONObject e = UNameArr.getJSONObject(i);
				unameListDo.strUId = e.getString("Memberid");
				unameListDo.strUName = e.getString("MemberUsername");
				AppConstants.vecStrUNameList.add(unameListDo);

			}

		} catch (JSONException e) {
			Log.e("log_tag", "Error parsing data " + e.toString());
		}

	}

}
