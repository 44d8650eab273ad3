/*
 * Parses the first object of a sign-in response into one SignInDataObjects and publishes it as the
 * only element of AppConstants.vecStrResultSignIN.
 */
package com.bridevio.nativeenglish.parsers;

import android.content.Context;
import android.util.Log;

import com.bridevio.nativeenglish.common.AppConstants;
import com.bridevio.nativeenglish.objects.SignInDataObjects;
import com.bridevio.nativeenglish.utils.JSONfunctions;

import java.util.Vector;

import org.apache.http.HttpResponse;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SignInParser {

	SignInDataObjects signinDO;

	Context mContext;

	public SignInParser(Context context, HttpResponse httpResp) {
		mContext = context;
		JSONArray signInArr = JSONfunctions
				.getJSONfromResponseWithoutName(httpResp);

		Log.e("signInArr.length()", signInArr.length() + "");

		try {
			// An empty array throws here, before the shared vector is replaced, so its previous
			// value survives.
			JSONObject e = signInArr.getJSONObject(0);
			AppConstants.vecStrResultSignIN = new Vector<SignInDataObjects>();
			signinDO = new SignInDataObjects();
			signinDO.Result = e.getString("Result");
			// Session is read only for "Authenticated", compared ignoring case; for any other
			// result it stays "" and the object is still added.
			if (signinDO.Result.equalsIgnoreCase("Authenticated")) {
				// A missing Session key throws after the vector was replaced, which leaves the
				// vector empty.
				signinDO.Session = e.getString("Session");
				Log.e("Result", " " + signinDO.Result);
				AppConstants.vecStrResultSignIN.add(signinDO);
			} else {
				AppConstants.vecStrResultSignIN.add(signinDO);
			}

		} catch (JSONException e) {
			Log.e("log_tag", "Error parsing data " + e.toString());
		}

	}

}
