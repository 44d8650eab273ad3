/*
 * Reads the Result string from the first object of a sign-up response and publishes it as the
 * single element of AppConstants.vecStrResultSignUP.
 */
package com.bridevio.nativeenglish.parsers;

import android.content.Context;
import android.util.Log;

import com.bridevio.nativeenglish.common.AppConstants;
import com.bridevio.nativeenglish.utils.JSONfunctions;

import java.util.Vector;

import org.apache.http.HttpResponse;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SignupParser {

	Context mContext;

	public SignupParser(Context context, HttpResponse httpResp) {
		mContext = context;
		JSONArray signUpArr = JSONfunctions
				.getJSONfromResponseWithoutName(httpResp);
		String strResult = "";

		Log.e("freePodcast.length()", signUpArr.length() + "");

		try {
			JSONObject e = signUpArr.getJSONObject(0);
			strResult = e.getString("Result");
			Log.e("strResult", " " + strResult);
			// An empty Result, an empty array or a missing key each leave the vector untouched, so
			// it may still be null.
			if (!strResult.equals("")) {
				AppConstants.vecStrResultSignUP = new Vector<String>();
				AppConstants.vecStrResultSignUP.add(strResult);
			}

		} catch (JSONException e) {
			Log.e("log_tag", "Error parsing data " + e.toString());
		}

	}

}
